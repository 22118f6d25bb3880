package com.dallemex.mpi.command;

/**
 * Sends CLA 0xD0, INS 0x60 with a bit mask of reporting options in P1.
 */
public class CardStatus extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
	public enum CardStatusOption {
		DISABLE_ALL((byte)0x00),			
		ENABLE_UNSOLICITED_RESPONSES((byte)0x01),
		ENABLE_ICC_ATR_DATA((byte)0x02),
		
		ENABLE_TRACK1_DATA((byte)0x04),
		ENABLE_TRACK2_DATA((byte)0x08),		
		ENABLE_TRACK3_DATA((byte)0x10),
		
		/**
		 * ALL must stay declared last: it copies the running OR of the constants above it, so here
		 * it gets 0x1F.
		 */
		ALL;
		
		private final byte value;
		
		private CardStatusOption() {
			// Reading a static from an enum constructor is allowed only through a method; the
			// initializer order still holds because allValues is set before the first constant.
			this.value = getAllValues();
		}
		
		/**
		 * Each enum value corresponds to a bit flag;
		 * this constructor sets this flag and inserts it into a
		 * static field from which the "ALL" value derives its value.
		 * This avoids having to specify the value explicitly.
		 * 
		 */
		private CardStatusOption(byte value) {
			this.value = value;			
			setAllValues((byte)(getAllValues() | value));
		}
		
		public byte getValue() {
			return value;
		}
		
		/**
		 * Static field holding the accumulation of all enum values.
		 * 
		 */
		private static byte allValues=0x00;
		
		private static byte getAllValues() {
			return allValues;
		}
		
		private static void setAllValues(byte allValues) {
			CardStatusOption.allValues = allValues;
		}
	}
	
	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0x60;
	
	/**
	 * Command - Enable/Disable ICC reporting.
	 * 
	 */
	public CardStatus(CardStatusOption cardStatusOption) {
		super(CLA,INS,cardStatusOption.getValue(),(byte)0);
	}
	
}
