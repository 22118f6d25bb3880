package com.dallemex.mpi.command;

/**
 * Set the filename of the boot logo image.
 * 
 */
public class UpdateBootLogo extends ConfigureImage {

	public UpdateBootLogo(String filename) {
		super(ImageName.BOOT,filename);
	}

}
