/*
 * Stands in for the SmartCard-HSM card library: conversion between bytes and hexadecimal strings.
 */
package de.cardcontact.tlv;

import java.util.HexFormat;

public class HexString {

	/**
	 * Upper-case hex digits, two a byte, no separators.
	 */
	public static String hexifyByteArray(byte[] buffer) {
		return HexFormat.of().withUpperCase().formatHex(buffer);
	}

	public static byte[] parseHexString(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
