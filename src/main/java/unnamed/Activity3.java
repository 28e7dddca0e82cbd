/*
 * Decodes one stored activity from a byte array into a summary plus a list of timed samples. The
 * layout is read in this order: a summary format byte and summary checked by a CRC-16, a recording
 * scheme byte and an interval byte, then blocks of 3-byte samples, each block closed by an
 * additive checksum byte, and finally a 3-byte footer holding a discard count. Sample times come
 * from the summary's start time and step by the interval. decode is the only way to build an
 * instance, and it returns null when the summary, its CRC, the scheme or the block framing fails.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Activity3 implements ActivityModel.Activity2 {
	
	private static final Logger LOG = new Logger("TXCP_Activity");

	/**
	 * One decoded sample; timeMs is the summary start in seconds times 1000 plus the sample's
	 * offset, so it is an absolute time and not a gap from the previous sample.
	 */
	public static final class Datum {
		private final long timeMs;
		private final int heartrateBpm;
		private final int cadenceRpm;
		private final boolean hasDoubleTap;

		public Datum(long timeMs, int heartrateBpm, int cadenceRpm, boolean hasDoubleTap) {
			this.timeMs = timeMs;
			this.heartrateBpm = heartrateBpm;
			this.cadenceRpm = cadenceRpm;
			this.hasDoubleTap = hasDoubleTap;
		}

		@Override
		public final String toString() {
			return "Datum [timeMs=" + timeMs + ", heartrateBpm=" + heartrateBpm + ", cadenceRpm=" + cadenceRpm
					+ ", hasDoubleTap=" + hasDoubleTap + "]";
		}
	}
	
	private final ActivityModel.ActivitySummary summary;
	private final List<Object> datums;
	
	private Activity3(ActivityModel.ActivitySummary summary, List<Object> datums) {
		this.summary = summary;
		// The list is wrapped in a read-only view, so callers can't change the decoded samples
		// through this object.
		this.datums = Collections.unmodifiableList(datums);
	}
	
	@Override
	public final String toString() {
		return "TXCP_Activity [summary=" + summary.getStartTime() + ", datums=" + datums.size() + "]";
	}

	public static Activity3 decode(final byte[] elt) {
		Activity3 a3 = null;
		
		final ByteReader br = new ByteReader(elt);
		
		// get activity summary
		
		final int summaryStart = br.position;
		
		final int summaryFormat = br.readUint8();
		
		LOG.debug("decode summaryFormat", summaryFormat);
		
		SessionSummary summary = null;
		
		try {
			
			summary = SessionSummary.decodeSummary(summaryFormat, br);
			
			LOG.debug("decode summary", summary);
		}
		catch (Exception e) {
			LOG.error("decode failed to parse TXCP_Summary");
			e.printStackTrace();
			return a3;
		}
		
		// The span covers the format byte and the summary fields, and it is the range the CRC is
		// taken over; the 16-bit checksum follows right after it.
		final int summaryLen = br.position - summaryStart;
		
		LOG.info("decode summaryHeaderLen", summaryLen);
		
		final int expectedChecksum = br.readUint16();
		
		final byte[] summaryData = Arrays.copyOfRange(br.data, 0, summaryLen);
		
		LOG.info("decode summaryHeaderData", Arrays.toString(summaryData));
		
		// CRC-16 over the summary header bytes
		final Uint16Limit uil = new Uint16Limit();

		// Each byte goes through the byte-wise shift-and-xor form of the CRC-CCITT (polynomial
		// 0x1021) update: swap the two bytes, xor in the data byte, then fold bits down and back
		// up; the masks keep the value within 16 bits.
		for (byte data : summaryData) {
			uil.value = ((uil.value >>> 8) | (uil.value << 8)) & 0xFFFF;
			uil.value = (data & 0xFF) ^ uil.value;
			uil.value ^= (uil.value & 0xFF) >> 4;
			uil.value ^= (uil.value << 12) & 0xFFFF;
			uil.value ^= ((uil.value & 0xFF) << 5) & 0xFFFF;
		}

		final int calculatedChecksum = uil.value & 0xFFFF;
		if (expectedChecksum != calculatedChecksum) {
			LOG.error("decode summaryHeaderData CRC failed rcvd=", expectedChecksum, "calc=", calculatedChecksum);
			return a3;
		}

		final int recordingScheme = br.readUint8();
		
		LOG.info("decode recordingScheme", recordingScheme);
		
		// Only scheme 0 is decoded; any other value is logged, and the method returns null because
		// a3 is never set.
		if (recordingScheme != 0x00) {
			LOG.error("decode unexpected recordingScheme", recordingScheme);
		}
		else {
			final int recordingIntervalSec = br.readUint8();
			
			LOG.info("decode recordingIntervalSec", recordingIntervalSec);
			
			long startTimeSec = (long) summary.startTime.getSeconds();
			
			LOG.info("decode startTimeSec", startTimeSec);
	
			final List<Object> datums = new ArrayList<Object>();
			
			// 3 is number of bytes in data footer
			while (br.remaining() > 3) {
				
				// Each pass of the outer loop decodes one block. With 13 bytes left (3 samples, 1
				// checksum, 3 footer), the inner loop reads samples at 10, 7 and 4 bytes left,
				// stops at 1, and the checksum is then read, which leaves 3 bytes and ends the
				// loop.
				final List<Datum> datumsBlock = new ArrayList<Datum>();
				
				final int blockStart = br.position;
				
				long datumsUnpacked = 0;
				while (true) {
					
					final int bytesLeftBeforeDataFooter = br.remaining()-3;
					// This case means the stream has no room left for the block checksum and the
					// footer, so the whole activity is rejected.
					if (bytesLeftBeforeDataFooter <= 0) {
						LOG.error("decode zero or negative bytesLeftBeforeDataFooter");
						return null;
					}
	
					if (bytesLeftBeforeDataFooter == 1) {
						// only the block checksum byte is left
						LOG.info("decode 1 bytesLeftBeforeDataFooter get outta here");
						break;
					}
					
					long timeMs;
					int heartrateBpm;
					int cadenceRpm;
					final int doubleTapInt;
					final boolean hasDoubleTap;
					
					if (recordingScheme != 0x00) {
						LOG.error("decode recordingScheme is not supported");
						return null;
					}
					else {
						doubleTapInt = br.readUint8();
						heartrateBpm = br.readUint8();
						cadenceRpm = br.readUint8();
						
						// With a start of 1000 s and a 5 s interval, the samples get 1000000,
						// 1005000 and 1010000 ms, and the counter keeps running across blocks.
						timeMs = startTimeSec * 1000;

						startTimeSec += recordingIntervalSec;
						
						// Only bit 0 of the first sample byte is used.
						hasDoubleTap = (doubleTapInt&0x01) > 0;
					}
					
					final Datum td = new Datum(timeMs, heartrateBpm, cadenceRpm, hasDoubleTap);
					
					datumsBlock.add(td);
					
					++datumsUnpacked;
					// A full block holds 50 samples, which is 150 data bytes before its checksum
					// byte.
					if (datumsUnpacked >= 50) {
						LOG.debug("decode datumsUnpacked", datumsUnpacked, "block done");
						break;
					}
				}

				// get block checksum
				
				final int blockEnd = br.position;
				// The bytes are signed, but only the low 8 bits are kept, so the result equals the
				// unsigned sum. For example, 0x01, 0x48 and 0x5A give 101+1+72+90=264, and 264
				// masked is 8.
				int blockChecksum = 101;
				for (int i=blockStart; i<blockEnd; ++i) {
					blockChecksum += br.data[i];
				}
				blockChecksum = blockChecksum & 0xFF; // 8-bit overflow
				
				int checksum = br.readUint8();
				// A block whose checksum fails is logged and its samples are dropped, while
				// decoding goes on with the next block.
				if (blockChecksum == checksum) {
					datums.addAll(datumsBlock);
				}
				else {
					LOG.error("decode block checksum failed rcvd=", checksum, "calc", blockChecksum);
				}
			}
		
			// read data footer
			
			int discardCount = br.readUint16();
			final int expectedDiscardCountChecksum = br.readUint8();
			
			// For a count of 300 (0x012C), the sum is 101+300+1=402, and 402 masked is 146.
			int actualDiscardCountChecksum = (101 + discardCount + (discardCount >> 8)) & 0xFF; 
			
			if (actualDiscardCountChecksum != expectedDiscardCountChecksum) {
				LOG.error("decode discardCount checksum failed rcvd=", expectedDiscardCountChecksum, "calc=", actualDiscardCountChecksum);
				// If the footer checksum fails, no samples are discarded.
				discardCount = 0;
			}
	
			LOG.debug("decode discardCount", discardCount);
	
			// drop discardCount datums from the end of the session
	
			if (discardCount > 0 && datums.size() > discardCount) {
				// With 120 samples and a count of 20, the first 100 are kept. When the count is
				// equal to or larger than the number of samples, nothing is removed.
				final List<Object> actualDatums = new ArrayList<Object>(datums.subList(0, datums.size()-discardCount));
				datums.clear();
				
				LOG.warn("decode discarding", discardCount, "datums from end of session");
				
				datums.addAll(actualDatums);
			}
			
			a3 = new Activity3(summary, datums);
		}
		
		return a3;
	}
}
