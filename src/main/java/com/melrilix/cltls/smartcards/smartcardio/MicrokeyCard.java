/*
 * Drives an applet on a smart card through javax.smartcardio by building command APDUs from hex
 * constants and sending them on the card's basic channel. Every command passes through transmit,
 * which logs and sends it, and transceive adds a status check and returns only the response data.
 * getCertificateBytes first asks the card for a block count, then fetches that many blocks and
 * joins them in order. Only getId selects the applet itself; encrypt and the certificate methods
 * do not.
 */
package com.melrilix.cltls.smartcards.smartcardio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.spongycastle.util.encoders.Hex;

public class MicrokeyCard {
	
	protected static final String CARD_MANAGER_AID = "A0000000030000";
	protected static final String CRYPTO_AID = "06C28D705D1E36";
	protected static final String SELECT = "00A40400";
	/**
	 * The SELECT header followed by CRYPTO_AID, whose leading 06 serves as the length byte for the
	 * six AID bytes after it.
	 */
	protected static final String MXKEY_SELECT_APPLET_CMD = "00A4040006C28D705D1E36";
	protected static final String CRYPTOAPPLET_CARD_MANAGER = "00A40400A0000000030000";
	protected static final String CRYPTOAPPLET_GET_VERSION = "800000000002";
	protected static final String MXKEY_GET_ID_CMD = "801D000008";
	
	protected static final String MXKEY_ENCRYPT_HDR = "80EB0000";
	
	protected static final String MXKEY_GET_CERT_NUM_BLOCKS_CMD = "80CE000002";
	protected static final String MXKEY_GET_CERT_BLOCK_HDR = "80CE01";

	/**
	 * One channel is shared by every command, so all exchanges of an instance go to the same card
	 * one after another.
	 */
	private final CardChannel cardChannel;
	
	public MicrokeyCard(Card card) {
		this.cardChannel = card.getBasicChannel();
	}

	/**
	 * Success means SW1 is 0x90, whatever SW2 is; a failed select returns false rather than
	 * throwing.
	 */
	public boolean selectApplet() throws IOException, CardException {		
		//send select
		ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
		commandStream.write(Hex.decode(MXKEY_SELECT_APPLET_CMD));
		commandStream.close();
		ResponseAPDU result = transmit(commandStream.toByteArray());
		if(result.getSW1() == 0x90 ) {
			return true;
		} else {
			return false;
		}
	}
	
	protected String getId() throws CardException, IOException {
		// The select result is ignored, so a failed select shows up only if GET ID then fails its
		// own status check.
		selectApplet();
		ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
		commandStream.write(Hex.decode(MXKEY_GET_ID_CMD));
		commandStream.close();
		byte[] result = transceive(commandStream.toByteArray());
		return Hex.toHexString(result);
	}

	public byte[] encrypt(byte[] rsaText) throws IOException, CardException {
		//create command
		ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
		commandStream.write(Hex.decode(MXKEY_ENCRYPT_HDR)); //80EB0000
					
		//length of the data, sent as a single short APDU without chaining
		commandStream.write((byte)rsaText.length);
		
		//the data to encrypt
		commandStream.write(rsaText);
				
		//expected response length
		commandStream.write(0x7f); 

		commandStream.close();
		return transceive(commandStream.toByteArray());

	}
	
	public byte[] getCertificateBytes() throws CardException, IOException {
		int numberOfCertBlocks = getNumOfCertBlocks();
		ByteArrayOutputStream certificateStream = new ByteArrayOutputStream();
		// Blocks are fetched in ascending order and appended, so a count of zero gives an empty
		// array.
		for(int blockNumber = 0; blockNumber < numberOfCertBlocks; blockNumber++ ) {
			certificateStream.write(getCertBlock(blockNumber));
		}
		certificateStream.close();
		return certificateStream.toByteArray();
		
	}
	
	private int getNumOfCertBlocks() throws CardException, IOException {
		ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
		commandStream.write(Hex.decode(MXKEY_GET_CERT_NUM_BLOCKS_CMD));
		commandStream.close();
		byte[] result = transceive(commandStream.toByteArray());
		// Reads the first two data bytes as a big-endian unsigned count, e.g. 01 02 gives 258;
		// masking with 0xFF stops bytes above 0x7f from sign-extending.
		return (((result[0]&0x00FF))<<8)|(result[1]&0x00FF);
	}

	private byte[] getCertBlock(int blockNumber) throws CardException, IOException {
		ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
		commandStream.write(Hex.decode(MXKEY_GET_CERT_BLOCK_HDR)); //80CE01
		// The block number fills a single byte, e.g. block 2 gives 80CE0102 then C8, and numbers
		// above 255 wrap.
		commandStream.write((byte)blockNumber);
		// The expected response length is 0xC8, so each block asks for up to 200 bytes.
		commandStream.write(0xc8); 
		commandStream.close();
		return transceive(commandStream.toByteArray());
	}

	/**
	 * Returns only the data field, without the two status-word bytes; a status word that is not 90xx
	 * throws a CardException. Every command and response is echoed to standard output.
	 */
	private byte[] transceive(byte[] commandBytes) throws CardException {
		ResponseAPDU responseAPDU = transmit(commandBytes);
		if(responseAPDU.getSW1() != 0x90) {
			throw new CardException("status word " + Integer.toHexString(responseAPDU.getSW()));
		}
		return responseAPDU.getData();
	}

	private ResponseAPDU transmit(byte[] commandBytes) throws CardException {
		// The whole command is logged, but below only the response data is logged, so the status
		// word never appears.
		System.out.println(">>>> "+Hex.toHexString(commandBytes));
		
		ResponseAPDU responseAPDU = cardChannel.transmit(new CommandAPDU(commandBytes));
		System.out.println("<<<< "+ Hex.toHexString(responseAPDU.getData()));
		return responseAPDU;
	}
	
	/**
	 * The hex-string form of transceive decodes the command, sends it, and encodes the response
	 * data back to hex.
	 */
	private String transceive(String commandStr) throws CardException {
		byte[] commandBytes= Hex.decode(commandStr);
		byte[] responseBytes = transceive(commandBytes);
		return Hex.toHexString(responseBytes);
	}

	/**
	 * Disconnects with reset and swallows any CardException, so a failure on close is not passed
	 * to the caller.
	 */
	public void disconnect() {
		Card c;
		try {
			c = cardChannel.getCard();
			c.disconnect(true);
		} catch (CardException e) {
		}
	}
	
}
