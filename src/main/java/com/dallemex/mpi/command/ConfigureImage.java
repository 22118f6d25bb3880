package com.dallemex.mpi.command;

/**
 * See {@link UpdateBootLogo}. It is recommended that the concrete
 * {@link UpdateBootLogo} be used in place of this command.
 * 
 */
public class ConfigureImage extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
	public enum ImageName {
		BOOT((byte)0x00);
		
		private final byte value;
		
		private ImageName(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}
	
	private static final byte CLA = (byte)0xD2;
	private static final byte INS = (byte)0xB0;
	
	/**
	 * Command - Configure image name & file name.
	 * 
	 */
	public ConfigureImage(ImageName imageName,String filename) {
		// A null filename throws NullPointerException; an empty one sends no data field at all.
		super(CLA,INS,imageName.getValue(),(byte)0,filename.getBytes());
	}

}
