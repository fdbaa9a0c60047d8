/*
 * Reads the card certificate from a smart card over its basic channel and returns a checksum of it
 * as the card's ID. extract sends three fixed APDUs in a set order: select the application, select
 * the certificate file, then read it. It stops with null at the first response whose status words
 * are not 9000. The certificate bytes, minus the trailing status words, go into the shared
 * ChecksumCalculator, which is reset before the exchange and whose result becomes the returned
 * string.
 */
package com.lansatec.tachoapp.card;

import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.io.checksum.ChecksumCalculator;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;

public class IdExtractor {
	
	private static final Logger logger = ServiceLocator.logger();
	
	private static CommandAPDU COMM_SELECT_TACHO_APP = new CommandAPDU(DatatypeConverter.parseHexBinary("00A4040C06FF544143484F"));
	
	private static CommandAPDU COMM_SELECT_CARD_CERT = new CommandAPDU(DatatypeConverter.parseHexBinary("00A4020C02C100"));
	private static CommandAPDU COMM_READ_CARD_CERT = new CommandAPDU(DatatypeConverter.parseHexBinary("00B00000C2"));

	/**
	 * Number of certificate data bytes expected before the two status bytes; a response of any
	 * other length is rejected.
	 */
	private static final int CARD_CERT_LENGTH = 194;
	
	/**
	 * Every call on it is made while holding its monitor, so other code synchronizing on the same
	 * instance cannot interleave inside the reset or inside the update-and-read step.
	 */
	private final ChecksumCalculator checksumCalculator;

	public IdExtractor(ChecksumCalculator checksumCalculator)
	{
		this.checksumCalculator = checksumCalculator;
	}
	
	public String extract(Card card) throws Exception {
		logger.debug("Extracting card ID...");
		
		// Reset calculator.
		synchronized (checksumCalculator) {
			checksumCalculator.reset();
		}
		
		CardChannel channel = card.getBasicChannel();
		ResponseAPDU response;
		
		// Select tacho application.
		logRequest(COMM_SELECT_TACHO_APP);
		response = channel.transmit(COMM_SELECT_TACHO_APP);
		logResponse(response);
		if (!requestSucceeded(response)) {
			return null;
		}
		
		// Select card certificate.
		logRequest(COMM_SELECT_CARD_CERT);
		response = channel.transmit(COMM_SELECT_CARD_CERT);
		logResponse(response);
		if (!requestSucceeded(response)) {
			return null;
		}
		
		// Read card certificate.
		logRequest(COMM_READ_CARD_CERT);
		response = channel.transmit(COMM_READ_CARD_CERT);
		logResponse(response);
		if (!requestSucceeded(response)) {
			return null;
		}
		
		// Strip SW1 and SW2 from the response.
		byte[] rawResponse = response.getBytes();
		// The read response must be exactly 194 data bytes plus SW1 and SW2, that is 196 bytes in
		// all; any other size returns null.
		if (rawResponse.length != CARD_CERT_LENGTH+2) {
			logger.debug("Invalid card certificate length. Expected [{}], got [{}].", CARD_CERT_LENGTH, rawResponse.length-2);
			return null;
		}
		
		byte[] cert = new byte[CARD_CERT_LENGTH];
		// Copies the first length-2 bytes, which after the check above is exactly 194, dropping
		// the status words.
		System.arraycopy(rawResponse, 0, cert, 0, rawResponse.length-2);
				
		// Update calculator and return the checksum.
		synchronized (checksumCalculator) {
			checksumCalculator.update(cert);
			return checksumCalculator.getResult();
		}
	}
	
	private void logRequest(CommandAPDU apdu)
	{
		logger.debug("Card Request: [{}].", DatatypeConverter.printHexBinary(apdu.getBytes()));
	}
	
	private void logResponse(ResponseAPDU apdu)
	{
		logger.debug("Card Response: [{}].", DatatypeConverter.printHexBinary(apdu.getBytes()));
	}
	
	private boolean requestSucceeded(ResponseAPDU apdu)
	{
		byte[] response = apdu.getBytes();
		// A response succeeds only when it holds at least the two status bytes and they are 0x90
		// 0x00; anything else, a warning status included, counts as failure.
		return response.length >= 2 && response[response.length-2]==(byte)0x90 && response[response.length-1]==(byte)0x00;
	}
	
}
