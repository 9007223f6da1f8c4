-- Stands in for the host server's database: the tables the plug-in reads and writes.

CREATE TABLE token (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	path VARCHAR(255) NOT NULL UNIQUE,
	online INT NOT NULL,
	lastSeenAt VARCHAR(255)
);

CREATE TABLE holder (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	parentId BIGINT REFERENCES holder(id),
	name VARCHAR(255) NOT NULL,
	certificateType INT NOT NULL,
	type VARCHAR(64),
	subjectId BIGINT,
	content VARCHAR(4096),
	certId BIGINT,
	signerNo BIGINT DEFAULT 0 NOT NULL
);

CREATE TABLE certificate (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	holderId BIGINT NOT NULL REFERENCES holder(id),
	bytes VARBINARY(1024) NOT NULL,
	serviceRequestId BIGINT
);

CREATE TABLE signer (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	holderId BIGINT NOT NULL REFERENCES holder(id),
	name VARCHAR(255) NOT NULL,
	keyId VARBINARY(64) NOT NULL,
	keyDomain VARBINARY(64),
	publicKey VARBINARY(1024),
	content VARCHAR(4096)
);

CREATE TABLE keyescrow (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	signerId BIGINT NOT NULL REFERENCES signer(id),
	keyId VARBINARY(64) NOT NULL,
	name VARCHAR(255) NOT NULL,
	exportCertificateChain VARBINARY(4096) NOT NULL,
	keyblob VARBINARY(4096) NOT NULL
);

CREATE TABLE assignedrole (
	userId BIGINT NOT NULL,
	roleId BIGINT NOT NULL,
	PRIMARY KEY (userId, roleId)
);
