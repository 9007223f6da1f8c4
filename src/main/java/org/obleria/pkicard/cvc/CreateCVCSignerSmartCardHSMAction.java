package org.obleria.pkicard.cvc;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathBuilderException;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkicard.BackendToken;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.CVCTools;
import org.obleria.pkidm.cvc.action.CreateCVCSignerAction;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action which creates a signer on a SmartCard-HSM 
 * 
 * This is plugin-independant. All plugin-dependant functions are moved to
 * subclasses
 *
 * To customize the certificate, override the function amendKeySpecification()
 *
 */
@SuppressWarnings("serial")
public class CreateCVCSignerSmartCardHSMAction<T extends ServiceRequest & BackendToken> extends ServiceRequestSmartCardHSMAction {
            private final Logger logger = LoggerFactory.getLogger(CreateCVCSignerAction.class);

    protected T serviceRequest;

    /**
     * Path of token that shall be processed. Other tokens will be ignored
     */
    protected String tokenPath;
    
    /**
     * Specify uid of key domain to use
     */
    protected String keyDomainUID;

    /**
     * Key Store of the token
     */
    protected KeyStore keyStore;
    
    /**
     * Certificate holder reference, derived automatically from holder name and number of signer of that holder
     */
    private String chr;
    
    /**
     * Private key label, derived automatically from holder name and number of signer
     */
    private String label;
    
    /**
     * What to do if key already exists.
     */
    protected enum KeyHandling
    {
        /**
         * Fail with an error message (default)
         */
        FAIL,
        /**
         * Delete key and generate a new one
         */
        DELETE,
        /**
         * Reuse existing key or generate a new one if it does not exist
         */
        USE,
        /**
         * Reuse existing key but fail when key does not exist
         */
        REUSE
    }
    
    /**
     * Set this to DELETE if you want to overwrite an existing key
     */
    protected KeyHandling existingKey = KeyHandling.FAIL;
    
    /**
     * ID of the issuing authority, set before calling execute
     */
    protected Long issuerId;
    
    /**
     * ID of the holder, set before calling execute or leave null if holder should
     * be searched by name.
     */
    protected Long holderId;
    
    /**
     * Name of the certificate holder, set before calling execute.
     * Will be used to look up holder. A holder with that name will
     * be uniquely defined through the issuing authority. If you wish
     * to specify the holder through an identity proofing, then
     * set the holderId instead.
     */
    protected String holderName;
    
    /**
     * Certificate Holder, auto-loaded from holderId
     */
    protected CVCertificateHolder holder;
    
    /**
     * Signer number of that certificate holder. This is a counter which is 
     * stored within the holder db entry
     */
    private int signerNo;

    /**
     * Signer entry stored in the database
     */
    protected SignerDTO signerDTO;
    
    /**
     * Verifiable certificate used as authentication template for the newly
     * created key.
     */
    protected CardVerifiableCertificate atreq;

    /**
     * Create a token action
     * 
     * @param description Description of the action
     */
    public CreateCVCSignerSmartCardHSMAction(String description, T serviceRequest) {
        super(description, serviceRequest);
        this.serviceRequest = serviceRequest;
        
        /** 
         * Set the context to the location where the token of the service request
         * was last seen, if it is online.
         */
        String connectedTo = serviceRequest.getBackendConnectedTo();
        // The context is set only when the token is online. Otherwise it keeps the value given by
        // the superclass.
        if (connectedTo != null)
        {
            context = "@"+connectedTo;
        } 
     }

    public ServiceRequest getServiceRequest()
    {
        return serviceRequest;
    }

    /**
     * Check if all preconditions of the service request have been
     * fulfilled. If not the service request will be
     * failed. This check is done before the token action is 
     * executed. You may use this function to complete other jobs
     * such as checking if a device, inventory or other component 
     * is there and usable.
     * <p>
     * The default implementation returns true.
     * 
     * @return
     */
    public boolean preFlightCheck()
    {
        return true;
    }
    
    /**
     * Perform the pre flight checks to ensure that all
     * reguirements are fulfilled before performing the job on
     * the token.
     * 
     * @param card
     * @throws ServiceRequestActionException
     */
    protected void assertReady(SmartCardHSMProvider card)
    {
        // The subclass check runs before any card access.
        if (!preFlightCheck())
        {
            throw new ServiceRequestActionException("Precondition for service request not fulfilled");
        }

        SmartCardHSMCardService service = card.getSmartCardHSMCardService();

        try {
            // Check if corrent token present
            if (!service.getId().equals(tokenPath))
            {
                throw new ServiceRequestActionException("Wrong Token presented");
            }
            // Check if still authenticated (needed to create key)
            if (service.getPasswordStatus(null, 1) != CHVCardServiceWithControl.PasswordStatus.VERIFIED)
            {
                throw new ServiceRequestActionException("Token "+tokenPath+" is not authenticated");
            }
        } catch (OpenCardException | CertPathBuilderException e) {
            logger.error("Device error", e);
            throw new ServiceRequestActionException("Error while processing token "+tokenPath, e);
        }
    }
    
    /**
     * Overwrite this to make changes to the holder DTO to be stored
     * to the database. The caller will create the DTO with holder name
     * and parent but no extra information. After calling this function
     * the DTO shall be complete.
     * 
     * Luckily the holder can then be found as the combination 
     * (parent, holder-name, cert-type) is unique
     * 
     * @param holder
     */
    protected void amendNewHolder(HolderDTO holder)
    {
        // Amend if needed
    }
    
    /**
     * Overwrite this to make changes to the certificate holder options. The caller
     * will pass the HolderDTO as it is found in the database. Under key holder
     * you find the loaded holder if you want to do automated changes on that.
     * <p>
     * This function returns a boolean indicating if the changes shall be stored in the
     * database. By default, nothing is stored.
     *  
     * @param holder
     * @return Store flag, true means to store
     */
    protected boolean amendExistingHolder(HolderDTO holder)
    {
        // Amend if needed
        return false;
    }
    
    /**
     * Create a new certificate holder in the repository with the holder name
     * under the issuer given by issuerId.
     * 
     * @return The created holder instance 
     * @see {@link #amendNewHolder(HolderDTO)}
     */
    private HolderDTO createHolder()
    {
        Jdbi jdbi = PKIDMContext.getJDBI();
        
        try (Handle h = jdbi.open()) {
            HolderDAO hdao = h.attach(HolderDAO.class);
            HolderDTO holder = new HolderDTO();
            holder.setParentId(issuerId);
            holder.setCertificateType(1);
            holder.setName(holderName);
            amendNewHolder(holder);
            
            return hdao.create(holder);
        }
    }

    /**
     * Lazy loading of the certificate holder
     * @return Certificate holder that shall be used for the signer (and that is accessible by the card action)
     */
    protected CVCertificateHolder getHolder()
    {
        // The holder is loaded or created only once per action.
        if (holder != null)
        {
            return holder;
        }
        
        HolderDTO dto = null;
        
        // Try to load
        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle h = jdbi.open()) {
            HolderDAO hdao = h.attach(HolderDAO.class);

            // Try to auto-load holderId
            if (holderId == null || holderId <= 0)
            {
                // Without an issuer the name is looked up among root holders, otherwise under that
                // issuer. Type 1 is used here and in createHolder.
                if (issuerId == null)
                {
                    holderId = hdao.getRootHolderId(1, holderName);
                }                
                else
                {
                    holderId = hdao.getHolderId(1, issuerId, holderName);
                }
            }
            
            // If the lookup finds nothing, dto stays null and a new holder is created below.
            if (holderId != null && holderId > 0)
            {
                dto = hdao.getHolder(holderId);
            }
        }
        
        // Check if we have to create a new holder
        if (dto == null)
        {
            dto = createHolder();
        }
        else
        {   // Allow holder customization and check if the changes need to be stored
            if (amendExistingHolder(dto))
            {
                try (Handle h = jdbi.open()) {
                    HolderDAO hdao = h.attach(HolderDAO.class);
                    // Only subject id, content and type are written back from the amended DTO.
                    hdao.updateSubjectId(dto.getSubjectId(), dto.getId());
                    hdao.updateContent(dto.getContent(), dto.getId());
                    hdao.updateType(dto.getType(), dto.getId());
                }
            }
        }
        
        // holderId is refreshed so a newly created holder's id is kept.
        holderId = dto.getId();
        holder = new CVCertificateHolder(dto);
        
        return holder;
    }

    /**
     * Returns the name of the ECC curve to be used for key generation. Override this in your plug-in to
     * specify a domain. The function is called when a new key pair is generated.
     * 
     * @return Name of the X9.62 curve to use
     */
    protected String getCurve() {
        // The base class has no curve, so a subclass must override this before a holder without a
        // parent can get a key.
        throw new RuntimeException("Base class can not provide domain parameter");
    }

    /**
     * @param keySpec
     * @see {@link SmartCardHSMPrivateKeySpec#setCertificateProfile(de.cardcontact.opencard.eac.CertificateProfile)}
     */
    protected void amendKeySpecification(SmartCardHSMPrivateKeySpec keySpec)
    {
        // If needed, amend key specificaton, e.g. certificate profile
    }
    
    /*
     * Calculate the certificate holder reference and the key label. The label is the
     * certificate holder reference prefixed with the names of all parent holders.
     */
    protected String getLabel()
    {
        // Label and chr are computed once and cached. chr is only set here, and holder must
        // already be loaded, which is why reuseKey calls getHolder first.
        if (label != null)
        {
            return label;
        }
        
        // Append the signer number, padded with zeros, to the holder name
        String signer = ""+getSignerNo();
        
        // The holder name gets the signer number zero-padded to five digits, e.g. holder "ABC"
        // with signer 3 gives "ABC00003". A number with more than five digits makes substring
        // throw.
        chr = holder.getName() + "00000".substring(signer.length()) + signer;
        this.label = this.chr;
        for (CVCertificateHolder parent = holder.getParent(); parent != null; parent = parent.getParent())
        {
            // Walking upward and prepending puts the root first, e.g. root "R", issuer "I", chr
            // "S00002" gives "R/I/S00002".
            this.label = parent.getName() + "/" + this.label;
        }
        
        return this.label;
    }
    
    /**
     * Return the parameters needed for a Private Key Specification. This allows the implementation of custom
     * domain parameters
     * 
     * @param provider JCE provider to use to generate key
     * @return KeySpec for the new key
     * @throws OpenCardException 
     */
    protected SmartCardHSMParameterSpec getKeySpec(SmartCardHSMProvider provider) throws OpenCardException {
        
        CVCertificateHolder issuer = holder.getParent();
        CardVerifiableCertificate issuerCertificate = null;
        
        // If there is an issuer (otherwise it is a self-signed cert)
        if (issuer != null)
        {
            LinkedList<CardVerifiableCertificate> caCerts = issuer.getCertificateChain();

            try {
                // The chain is validated before its first element is taken as the issuer
                // certificate. A failure is rethrown as CardServiceException to fit the declared
                // OpenCardException.
                CVCTools.validateChain(caCerts);
            } catch (GeneralSecurityException ex) {
                throw new CardServiceException("Certificate chain did not validate.", ex);
            }
            
            issuerCertificate = caCerts.getFirst();
        }

        SmartCardHSMECPrivateKeySpec ePrKeySpec;
        
        // A new key uses the issuer's domain parameters. Only a holder without a parent falls back
        // to getCurve, which subclasses must then override.
        if (issuerCertificate != null) {
            // Get Domain parameter of issuer certificate
            ePrKeySpec = new SmartCardHSMECPrivateKeySpec(issuerCertificate.getECParameterSpec());
        }
        else
        {
            // Get Domain parameter specified for the signer
            ePrKeySpec = new SmartCardHSMECPrivateKeySpec(new ECGenParameterSpec(getCurve()));
        }
        
        // New key will need key domain information
        if (keyDomainUID != null)
        {
            SmartCardHSMCardService smartCardHSMCardService = provider.getSmartCardHSMCardService();
            List<KeyDomain> allDomains = smartCardHSMCardService.getKeyDomains();
            Iterator<KeyDomain> iterKeyDomains = allDomains.iterator();
            
            while (iterKeyDomains.hasNext()) {
                KeyDomain nextDomain = iterKeyDomains.next();
                
                // Only created domains are compared, using the hex form from hexifyByteArray, so
                // keyDomainUID must be in the same format. If nothing matches, no key domain is
                // set on the spec.
                if (nextDomain.isCreated()) {
                    String nextDomainUID = HexString.hexifyByteArray(nextDomain.getKeyDomainUID());
                    if (nextDomainUID.equals(keyDomainUID))
                    {
                        // Pass key domain to key spec
                        ePrKeySpec.setKeyDomain(nextDomain);
                        break;
                    }
                }
            }
        }
        
        // Set certificate holder reference 
        String label = getLabel();
        // chr is valid only because getLabel ran on the line before.
        ePrKeySpec.setCHR(this.chr);
        
        // Set issuer if existing
        if (issuerCertificate != null)
        {
            ePrKeySpec.setCAR(issuerCertificate.getCertificateHolderReference().toString());
        }
        
        // The hook runs after CHR and CAR are set, so an override may replace them.
        amendKeySpecification(ePrKeySpec);
        
        //Create the AlgorithmParameterSpec
        return new SmartCardHSMParameterSpec(label, ePrKeySpec);        
    }
    
    /**
     * Number of signers (starts with 1)
     * @return
     */
    private int getSignerNo()
    {
        // Zero means not yet computed. Fixing the number on first use keeps the label, the chr and
        // the counter written by updateSignerNo in agreement, e.g. a holder with 2 signers gets 3.
        if (signerNo == 0)
        {
            signerNo = holder.countSigner()+1;
        }
        return signerNo;
    }
    
    /**
     * Overwrite this to make changes to the signer dto to be stored
     * to the database. The caller will create the DTO with holder id,
     * certificate holder reference, key id and key domain but no extra information. 
     * 
     * @param dto
     */
    protected void ammendNewSigner(SignerDTO dto)
    {
        // Customize as needed
    }


    /**
     * Check for existing key and do amendment actions as requested
     * @return Returns a private key instance if it exists and at the same time check for key overwrite and such
     * @throws Exception
     */
    protected SmartCardHSMPrivateKey reuseKey() throws Exception
    {
        getHolder();
        SmartCardHSMPrivateKey prk = null;
        
        if (keyStore.containsAlias(getLabel()))
        {
            if (existingKey == KeyHandling.FAIL)
            {
                throw new CardServiceException("A key with label "+getLabel()+" does already exist");
            }
            else if (existingKey == KeyHandling.DELETE)
            {
                // After deletion prk stays null, so the caller generates a fresh key under the
                // same label.
                keyStore.deleteEntry(getLabel());
                logger.info("Existing key "+getLabel()+" on hsm removed");
            }
            else
            {
                // USE and REUSE both return the existing key. Only an asymmetric key is accepted.
                Key k = keyStore.getKey(getLabel(), null);
                if (k instanceof SmartCardHSMPrivateKey)
                {
                    prk = (SmartCardHSMPrivateKey) k ;
                }
                else {
                    throw new CardServiceException("Existing key with label "+getLabel()+" is not a asymmetric key");
                }
            }
        }
        else
        {
            // Only REUSE requires an existing key. FAIL, DELETE and USE go on to generate one.
            if (existingKey == KeyHandling.REUSE)
            {
                throw new CardServiceException("A key with label "+getLabel()+" does not exist");
            }
        }

        return prk;
    }
    
    /**
     * Key and signerInstanceDto creation is a separate function so it can be used from other derived classes if needed.
     * 
     * @throws Exception
     */
    protected void generateSignerKeyPair(SmartCardHSMProvider provider) throws Exception
    {
        keyStore = KeyStore.getInstance("SmartCardHSMKeyStore", provider);        
        
        /*
         * Load the SmartCard-HSM Keystore
         */
        keyStore.load(null, null);
        
        /*
         * Check if key does already exist
         */
        SmartCardHSMPrivateKey prk = reuseKey();        
        
        /*
         * If key does not exist, create and enroll a new key
         */
        if (prk == null)
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider);

            SmartCardHSMParameterSpec keySpec = getKeySpec(provider);
            
            kpg.initialize(keySpec, null);
            
            KeyPair eKeyPairNew = kpg.generateKeyPair();
            prk = (SmartCardHSMPrivateKey) eKeyPairNew.getPrivate();
        }
        
        KeyDomain keyDomain = prk.getKeyDomain();
        byte[] uid = null;
        
        // A key without its own domain is recorded with the card's default key domain UID.
        if (keyDomain == null)
        {
            uid = provider.getSmartCardHSMCardService().getDefaultKeyDomainUID();
        }
        else
        {
            uid = keyDomain.getKeyDomainUID();
        }
        
        byte[] keyId = prk.getKeyId();
    
        // Load parameter to create certificate
        atreq = (CardVerifiableCertificate)keyStore.getCertificate(getLabel());
        
        if (atreq == null)
        {
            throw new CardServiceException("The key with label "+getLabel()+" does not have a public key");
        }
        // just check here if the keys match
        if (!Arrays.equals(keyId, atreq.getSubjectPublicKeyIdentifier()))
        {
            logger.warn("Key identifier does not match subject public key identifier, changing key identifier.");
            
            // Use the subject public key identifier of the request as key identifier
            keyId = atreq.getSubjectPublicKeyIdentifier();
        } 
             
        /*
         * Store signer and key id into the repository.
         */

        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle h = jdbi.open()) {
            SignerDAO sdao = h.attach(SignerDAO.class);
            // Create signer
            signerDTO = new SignerDTO(0L, holder.getId(), this.chr, keyId, uid, null, null);
            // The hook runs before create, so its changes are persisted with the row.
            ammendNewSigner(signerDTO);
            
            sdao.create(signerDTO);
            
            // Save signer number
            HolderDAO hdao = h.attach(HolderDAO.class);
            // The counter is written after the signer row, on the same handle.
            hdao.updateSignerNo((long) getSignerNo(), holder.getId());
        }
        
        // The request details record the full path label, not just the chr.
        this.serviceRequest.updateDetails(getLabel());
    }
    
    /**
     * Store the certificate for the key under its label in the key store.
     * 
     * @param cvc The verifiable certificate
     * @throws KeyStoreException
     */
    protected void storeCertificate(CardVerifiableCertificate cvc) throws KeyStoreException
    {
        keyStore.setCertificateEntry(getLabel(), cvc);
    }

    /**
     * Anything to do after creating the key pair
     * @throws Exception
     */
    protected void postProcess() throws Exception
    {
        // Replace with your own code if you want to do something here
    }

    @Override
    public JSONActionResult execute() {
        // Check if the token is connected
        String connectedTo = serviceRequest.getBackendConnectedTo();
        // While the token is offline, only the current status is returned and nothing is done on
        // the token.
        if (connectedTo == null)
        {   // Device offline, so wait until execution
            return getStatus();
        }
        
        return execute(serviceRequest.getTokenPath());
    }
    
    
    @Override
    public void execute(SmartCardHSMProvider provider) {
        try {
            assertReady(provider);
            
            generateSignerKeyPair(provider);

            // Do anything that you want to do
            postProcess();
        }
        // In case of failure report the error
        catch (Exception e)
        {
            logger.error("Signer creation failed",e);
            serviceRequest.setStatusInfo("Creation failed");
            throw new ServiceRequestActionException(e.getMessage(), e);
        } 
    }
}
