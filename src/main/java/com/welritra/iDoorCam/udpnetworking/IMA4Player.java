/*
 * Encodes and decodes mono IMA ADPCM in blocks, with separate predictor state per direction that
 * persists across calls. Each block starts with a two-byte header packing the predictor's upper
 * bits with the step index in the low seven bits, followed by the ADPCM data.
 */
package com.welritra.iDoorCam.udpnetworking;

public class IMA4Player {	
	
		
	IMA4State ima4state = new IMA4State();
	IMA4State ima4stateOut = new IMA4State();
	
	protected int calculateOutputSize(int lenIn) {
		int fNum = calculateFramesNumber(lenIn);
		// Example: 300 input bytes gives 2 frames, so 136.
		return fNum * 34 * 2;
	}
	
	protected int calculateFramesNumber(int len) {
		return len / 128;
	}
	
	public int encodeIMA4mono(byte[] inb, int sOffset, byte[] outb, int dOffset, int nSamples, int headerSize, int footerSize) {		
		int ipos = 0;		
		int frames_c = nSamples/128;
        // Each frame is 34 bytes (a 2-byte header plus 32 data bytes); for example, 256 samples
        // gives 68.
        int len = frames_c*34;

		int ik=0;
		while(ik < frames_c) {
			ik++;

			// Keep the index within 0..88, the IMA step-table range.
			if(ima4stateOut.index>88) {
				ima4stateOut.index=88;
			} else if(ima4stateOut.index<0) {
				ima4stateOut.index=0;
			}

			ima4stateOut.valprev &= (~0x7f);		// Clear the low 7 bits to hold the step index
			int state=(ima4stateOut.valprev)|(ima4stateOut.index);
			outb[dOffset+ipos++]=(byte)(state>>8);
			outb[dOffset+ipos++]=(byte)state;

			IMA4.encode(inb, sOffset, outb, dOffset + ipos, 64, ima4stateOut, 0);
			ipos+=32;
			sOffset+=128;
		}

        return len;
	}
	
	public int decodeIMA4mono(byte[] inb, byte[] outb, int nSamples, int headerSize, int footerSize) {		
		int samples_c_predec = nSamples;
		int inpos=0;
		int outpos=0;

		// Rounds down to whole blocks; with footerSize 32, 100 bytes gives 68.
		inpos=(samples_c_predec/(footerSize+2))*(footerSize+2);

		// Each block: 2-byte state header followed by footerSize bytes of data
		int ik=0;
		while(ik<inpos)
		{
			// Sign extension keeps the predictor negative when the high bit is set.
			int state=(inb[ik++]<<8);
			state|=(inb[ik++]&0xff);

			int tindex=state & 0x7f;

			if(tindex>88) {
				tindex=88;
			}
			ima4state.valprev = (state) & ~0x7f;
			ima4state.index = tindex;
			IMA4.decode(inb, ik, outb, outpos, footerSize<<1, ima4state, 0);

			ik+=footerSize;
			// Each data byte yields two 16-bit samples.
			outpos+=footerSize<<2;
		}

		// Swaps the entire buffer, not only the outpos bytes.
		endianConvertData(outb, outb.length);
		
		return outpos;							// Return the number of bytes filled in the out buffer
	}
	
	private byte[] endianConvertData(byte[] audioData, int dataLen)
	{
			byte tempW = 0;
			int l = dataLen;
			int i = 0;
			// An odd trailing byte is left unswapped.
			while (i < l - 1)
			{
					tempW = audioData[i];
					audioData[i] = audioData[i + 1];
					audioData[i + 1] = tempW;
					i++;
					i++;
			}
			return audioData;
	}
}
