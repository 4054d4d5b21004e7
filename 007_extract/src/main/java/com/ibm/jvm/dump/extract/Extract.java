package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.frame.FrameTraverser;
import com.ibm.jvm.dump.frame.JavaFrame;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.frame.NativeFrame;
import com.ibm.jvm.dump.frame.TargetReader;
import com.ibm.jvm.dump.frame.ThreadContext;
import com.ibm.jvm.dump.sdff.SDFFClock;
import com.ibm.jvm.dump.sdff.SDFFJavaStack;
import com.ibm.jvm.dump.sdff.SDFFNativeStack;
import com.ibm.jvm.dump.sdff.SDFFRas;
import com.ibm.jvm.dump.sdff.Sdff;
import com.ibm.jvm.dump.sdff.SdffConstants;
import com.ibm.jvm.dump.sdffArchive.SdffArchiveOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Extract {

	static {
		// determine location of core.dll and load it
		String jhome = System.getProperty("java.home");
		// The path is built with backslashes under java.home, so it only resolves on Windows.
		// core.dll is preferred, and core_g.dll is used only when core.dll is absent.
		String dllname = jhome + "\\bin\\classic\\core.dll";
		if (false == (new File(dllname)).exists()) {
			dllname = jhome + "\\bin\\classic\\core_g.dll";
		}

		// This runs when the class is initialised, before any native method below can be called.
		// If neither library exists, System.load throws UnsatisfiedLinkError and the class cannot
		// be used.
		System.load(dllname);
	}

	public static final int ERROR_NODUMP = -1;
	public static final int ERROR_NOSUPPORT = -2;
	public static final int ERROR_DUMPCORRUPT = -3;
	public static final int ERROR_DUMPTRUNCATED = -4;

	private boolean doBasicOnly = false;

	/**
	 * Adapter that lets FrameTraverser read target memory through the native readBytes.
	 */
	class ExReader extends TargetReader {
	        public int readBytes(byte[] array,long address,int length) {
	           return Extract.readBytes(array,address,length);
	        }
	}
	
	private SDFFClock clock = null;

    /**
     * These are static, and the constructor overwrites them. The static getJvmMapFile reads trace
     * too.
     */
    private static int trace = 0;
    private long currentBytesWritten = 0;
    private long savedBytesWritten = 0;
    /**
     * Progress ticks come every increment1 bytes, or every increment2 bytes once useIncrement2 is
     * set.
     */
    private static int increment1 = 50000;
    private static int increment2 = 100000;
    private boolean useIncrement2 = false;

	Sdff SDFFfile = null;

	private long currFileLengthPtr = 0;

    private static String sdffHeaderName = null; /* Name of SDFF header file. */

    private static String coreName = null;      /* Name of original dump. */

	private static String libPath = null;       /* Base path of the DLLs */

	private static boolean headerOnly = false;  /* Cut out the main body of the file(Basic SDFF option) */


	private SDFFMemRanges [] ranges = null;
	private int nRanges = 0;

	private static FrameTraverser frameTraverser = null;
	private boolean frameSetup = false;

	/**
	 * Extracts the data from the given dump and writes it out as SDFF.
	 */
	Extract(int newTrace, String coreNamePassed,String sdffHeaderNamePassed,
			String javaHomePassed, String libPathPassed,
			boolean headerOnlyPassed, int generateVersion, boolean truncateOverride) {

		libPath = libPathPassed;

		// parse args and fill in variables
		switch(generateVersion) {
		// Versions 0 and 1 share this case. Version 0 returns from inside the block and version 1
		// reaches the break, so neither falls into default.
		case 0: //Prototype version, non zipped SDFF
		case 1: //SDFF header file zipped with the original dump

			trace = newTrace;
			coreName = coreNamePassed;

			if (generateVersion == 0)
			{ //Prototype version
			    sdffHeaderName = sdffHeaderNamePassed;
			}
			else
			{
			    // Version 1 writes the header to the name plus ".hdr". The archive at line 164
			    // takes the name as passed.
			    sdffHeaderName = sdffHeaderNamePassed + ".hdr"; //separate header file
			}
			headerOnly = headerOnlyPassed;

			if (createSDFFfile() == false) {
			    System.err.println("Jextract:Can't create dump file !");
				return;
			}

			// Only ERROR_DUMPTRUNCATED lets extraction go on, in basic mode. Any other negative
			// code returns here, after the SDFF file has already been created.
			int rc = doExtract(trace,coreName);
			if (rc < 0) {
			    if (rc != ERROR_DUMPTRUNCATED)
			    {
			        try { SDFFfile.close(); } catch (IOException e) {}
			        return;
			    }
			    //Dump was truncated; extract basic data only
			    doBasicOnly = true;
			}
			if (trace > 0) {
			   System.out.println("Dumping sys info..");
			}
			// The header section must be written first, because dumpSysInfo starts writing at the
			// current file position and nothing seeks back to the start.
			dumpSysInfo();

			dumpRas();

			if (trace > 0) {
			   System.out.println("Dumping process & Thread info..");
			}
			dumpProcessThread();

			// Version 0 writes the memory contents into the file, so progress ticks use the larger
			// 100000-byte step.
			if (generateVersion == 0)
			{ //Prototype version of SDFF
			    useIncrement2 = true;
				if (trace > 0) {
				   System.out.println("Dumping memory info..");
				 }
				dumpMemory(); //Prototype version
				closeDump();
				try { SDFFfile.close(); } catch (IOException e) {
                    System.err.println("JVMRAS07: Error closing SDFF header");
				}
				return;
			}
			else
			{
				if (trace > 0) {
				   System.out.println("Dumping memory info..");
				}
				dumpMmapOnly(); //Main version i.e. SDFF header file created
				closeDump();

				//Close and Zip up the Header File here.
				try { SDFFfile.close(); } catch (IOException e) {
                    System.err.println("JVMRAS07: Error closing SDFF header");
                    e.printStackTrace();
                    return;
				}

				// SDFFfile is closed above before archiving, so the header file on disk is
				// complete when it is copied in.
				File sdffHeaderFile = new File(sdffHeaderName);
				File origDump = new File(coreName);

				SdffArchiveOutputStream jf = new SdffArchiveOutputStream(sdffHeaderNamePassed, sdffHeaderFile, origDump);
				try
				{
				    jf.putFile(new File(sdffHeaderName), "SDFF Header");
				}
				catch (IOException e)
				{
				    System.err.println("JVMRAS05: Couldn't write SDFF header to Jar file");
				    e.printStackTrace();
				    jf.close();
				    return;
				}

				try
				{
				    jf.putFile(new File(coreName), "Original Dump");
				}
				catch (IOException e)
				{
				    System.err.println("JVMRAS06: Couldn't write original dump to Jar file");
				    e.printStackTrace();
				    jf.close();
				    return;
				}

				//Close the Jar file (writes the central directory)
				jf.close();

				break;
			}
		default:
			throw new IllegalArgumentException("Unsupported format version" + generateVersion);

		}

	}

	/**
	 * Returns -1 if the position cannot be read.
	 */
	private long getFilePointer() {
		try {
			// return -1 if invalid
			long fp = -1;
			fp = SDFFfile.getFilePointer();
			return (fp);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Seeks back to currFileLengthPtr, overwrites the 8-byte length there, and returns to the end
	 * position. Any exception is swallowed. currFileLengthPtr must point at the length field of a
	 * header that has already been written.
	 */
	private void writeLength(long len) {
		try {
			long fp = -1;
			fp = SDFFfile.getFilePointer();
			SDFFfile.seek(currFileLengthPtr);
			sdffWriteLong(len);
			// write goes at end
			SDFFfile.seek(fp);
		} catch (Exception e) {
			return;
		}
	}

	private boolean createSDFFfile() {
		try {
			SDFFfile = new Sdff(sdffHeaderName);
			return true;
		} catch (Exception e) {
			System.err.println("Jextract:Can't make new SDFF");
			return false;
		}
	}


	private native int doExtract(int trace,String coreName);
	private native void closeDump();
	private native int getSubsystem();
	private native int getArchitecture();
	private native void setTraceLevel(int trace);

	// memory stuff
	private native int getMemoryRangeCount();

	/**
	 * -1 in a metadata slot marks an empty metadata list. It is always 8 bytes.
	 */
	private void writeNullMetaData() {
 	        try {
                sdffWriteLong(SdffConstants.NULL_METADATA);
            } catch (Exception e) {
                 System.err.println("Jextract:Error writing meta data");
            }
	}

	private native long getMemRangeStart(int index);
	private native long getMemRangeLength(int index);
        private native long getNextMem(int index);
	private native void getMemData(long vmaddress, byte[] buf);

	//Write out the SDFF header and system info
	private void dumpSysInfo() {
                SDFFSTD fHead = new SDFFSTD(SdffConstants.SEGMENT_SdffHead);
                // The header section totals 200 bytes: the 32-byte SDFFSTD, eight ints (32), the
                // 128-byte filler and the 8-byte null metadata. The length set below must match
                // what is written here.
                byte [] filler = new byte[128];

		// Put a filler area between the beginning of the file and the header.
		// The size of this area is the header length without the header itself.
                fHead.setLength(fHead.length + 32 + filler.length+8);

                //Write out the header
                fHead.dump(SDFFfile);

                //Fill the unused area
                for (int i = 0; i < filler.length; i++)
                {
                    filler[i] = 0x7f;
                }

                try
                {
                    sdffWriteInt(1);                //Header section already written.
                    sdffWriteInt(getSubsystem());
                    sdffWriteInt(getArchitecture());
                    sdffWriteInt(1);                //Bit set indicating PRTH section exists
                    sdffWriteInt(-1);               //No pageframes available
                    sdffWriteInt(1);                //Bit set indicating RAS data exists
                    sdffWriteInt(0);                //Offset of RAS data into the file - unknown at this time as it hasn't yet been written to the file
                    sdffWriteInt(0);                //Length of RAS data - unknown at this time as it hasn't yet been written to the file
                    sdffWrite(filler);              //Unused area
                }
                catch (Exception e)
                {
                    System.err.println("Jextract:Error writing sys info");
                }

		writeNullMetaData();//NULL metadata for SDFF header for now
	}

	//Write out RAS data
	private native int getRas(DvRas dvras);
	private void dumpRas() {
		SDFFRas sdffRas = new SDFFRas();
		//If incomplete dump then we can't use getRas.
		if (doBasicOnly == false)
		{
	           // In basic mode getRas is skipped, and the SDFFRas is written as constructed.
	           getRas(sdffRas);
		}
		sdffRas.printSdff(SDFFfile);
	}


	/**
	 * Picks the range whose start is closest below addr and only reports it at trace level 3. It
	 * changes no state. A range starting exactly at addr is not matched because the test is
	 * strict.
	 */
	private void findMemRange32(int addr) {
		int bestDiff = 0;
		int bestRange = -1;
		for (int i=0;i<nRanges;i++) {
			if (ranges[i].start_address < addr) {
				int diff = addr - (int)ranges[i].start_address;
				if (bestDiff == 0) {
					bestDiff = diff;
					bestRange = i;
				} else {
					if (diff < bestDiff) {
						bestDiff = diff;
						bestRange = i;
					}
				}
			}
		}
		if (trace >= 3) {
			System.err.println("Jextract:True address " + Integer.toHexString(addr) + " found in mem range " + bestRange + ", offset " + Integer.toHexString(bestDiff));
			System.err.println("Jextract: Offset in file = " + Long.toHexString(ranges[bestRange].offset + bestDiff));
		}
	}

        //This method adds the Segment_Sdffmem and Segment_Sdffmmap sections to the sdff file.
	//Includes memory ranges. Only used for the prototype version of SDFF (i.e. for the non-zipped version)
	private void dumpMemory() {
		long addr,size;
		long fs = 0;
		long currPos=0;

		// nRanges and ranges are shared with the MMAP loop below, which writes one 64-byte entry
		// per range.
		nRanges = getMemoryRangeCount();
		ranges = new SDFFMemRanges[nRanges];

		if (trace >= 2) {
   		   System.err.println("Jextract:No of mem ranges = " + getMemoryRangeCount());
		}

		//Write the SDFF_MEM header now - its length is rewritten once the ranges are written
		SDFFSTD hSDFFmem = new SDFFSTD(SdffConstants.SEGMENT_Sdffmem);

		// The position must be saved before the header is dumped, so that writeLength at line 397
		// overwrites this header's length field.
		currFileLengthPtr = getFilePointer(); //Save the file position in case the length needs to be changed later
		hSDFFmem.dump(SDFFfile); //Write the header

		//Write memory ranges
		byte [] buffer = new byte[4096];

		//Every range goes in the map; its memory is only added in if this isn't SDFF basic
		{

		    for (int i = 0; i < nRanges; i++)
		    {
			ranges[i] = new SDFFMemRanges();
			size = getMemRangeLength(i);
			addr = getMemRangeStart(i);

			if (trace >= 3) {
			   System.err.println("Jextract:Mem range " + i + ", start = " + Long.toHexString(addr) + ", length = " + Long.toHexString(size));
			}

			ranges[i].start_address = addr;
			ranges[i].memory_length = size;
			if (headerOnly) continue;

			// For version 0 the offset is the SDFF file position where this range's bytes begin.
			ranges[i].offset = getFilePointer();

			//Account for this range's data in the SDFF_MEM length
			hSDFFmem.incLength(size);
			long ptr = getNextMem(i);

			// Memory is copied in 4096-byte chunks, the last one cut to what is left of the range.
			// For example, a range of 5000 bytes takes two passes.
			while (size > 0)
			{
				getMemData(ptr,buffer);
				try
				{
					currPos = getFilePointer();
					sdffWrite(buffer, 0, (int)Math.min(size, buffer.length));
				}
				catch(Exception e)
				{
					System.err.println("Jextract:Exception witing to SDFF");
					e.toString();
				}
				size -= buffer.length;
				ptr += buffer.length;
			}
			if (trace >= 3) {
				System.err.println("Jextract: mem range " + i + " written at offset " + Long.toHexString(currPos));
				}
		    }
		}

		// The extra 8 counts the null metadata written next.
		writeLength(hSDFFmem.getLength()+8); //Write the new length for SDFF_MEM  - add In the null metadata
		writeNullMetaData();                 //Include a NULL metadata list

		// write MMAP
		SDFFSTD hMMAP = new SDFFSTD(SdffConstants.SEGMENT_Sdffmmap);
		// The 32-byte header, 64 bytes per range (eight longs), the 32-byte filler and 8 bytes of
		// null metadata. For example, 3 ranges give 32 + 192 + 32 + 8 = 264.
		hMMAP.setLength(hMMAP.getLength() + 64*nRanges + 32 + 8);

		//write the MMAP header and then follow it with the mem range data
		hMMAP.dump(SDFFfile);
		for (int i=0;i<nRanges;i++) {
			try {
			sdffWriteLong(ranges[i].memory_id);
			sdffWriteLong(ranges[i].spare);
			sdffWriteLong(ranges[i].start_address);
			sdffWriteLong(ranges[i].memory_length);
			sdffWriteLong(ranges[i].offset);
			sdffWriteLong(ranges[i].flags1);
			sdffWriteLong(ranges[i].flags2);
			sdffWriteLong(ranges[i].flags3);
			}
			catch (Exception e) {}
		}
		byte [] filler = new byte[32];
		for (int i=0;i<filler.length;i++) {
			filler[i] = 0x7f;
		}
		try {
		 sdffWrite(filler);
		}
		catch (Exception e) {}

		writeNullMetaData();

	}

        //This will dump the SDFF_MMAP section for the main version of SDFF i.e. with separate header file (not the Prototype)
	private void dumpMmapOnly() {
		long addr,size,fs;
		fs = 0;
		nRanges = getMemoryRangeCount();

		ranges = new SDFFMemRanges[nRanges];

		if (trace >= 2) {
   		   System.err.println("Jextract:No of mem ranges = " + getMemoryRangeCount());
		}

		for (int i=0;i<nRanges;i++) {
			ranges[i] = new SDFFMemRanges();
			size = getMemRangeLength(i);
			addr = getMemRangeStart(i);
			long ptr = getNextMem(i);
			if (trace >= 3) {
			   System.err.println("Jextract:Mem range " + i + ", start = " + Long.toHexString(addr) + ", length = " + Long.toHexString(size));
			}
			ranges[i].start_address = addr;
			ranges[i].memory_length = size;
			// Here offset holds the value from getNextMem, not a position in the SDFF file, since
			// no memory is copied into the header.
			ranges[i].offset = ptr;
		}

		// write MMAP
		SDFFSTD hMMAP = new SDFFSTD(SdffConstants.SEGMENT_Sdffmmap);
		// Same layout as line 402: 32 + 64 per range + 32 + 8.
		hMMAP.setLength(hMMAP.getLength() + 64*nRanges + 32 + 8);

		//write the MMAP header and then follow it with the mem range data
		hMMAP.dump(SDFFfile);
		for (int i=0;i<nRanges;i++) {
			try {
			sdffWriteLong(ranges[i].memory_id);
			sdffWriteLong(ranges[i].spare);
			sdffWriteLong(ranges[i].start_address);
			sdffWriteLong(ranges[i].memory_length);
			sdffWriteLong(ranges[i].offset);
			sdffWriteLong(ranges[i].flags1);
			sdffWriteLong(ranges[i].flags2);
			sdffWriteLong(ranges[i].flags3);
			}
			catch (Exception e) {}
		}
		byte [] filler = new byte[32];
		for (int i=0;i<filler.length;i++) {
			filler[i] = 0x7f;
		}
		try {
		 sdffWrite(filler);
		}
		catch (Exception e) {}

		writeNullMetaData();

	}



	/*
	 * Below relate to process data.
	 */

	// process stuff
	private native long getStackTrace(int threadIndex,long[] data);
        private native long getThreadCount();
        private native long getThreadData(int threadIndex,long[] values);
        private native long getCurrThread();

        /**
         * Building SDFFPRTH calls into the native layer for every thread, module and environment
         * value. All lengths are summed before any byte is written.
         */
        private void dumpProcessThread() {
           new SDFFPRTH().dump(SDFFfile);
        }

        public native int  getFrameContext(int threadId,ThreadContext fc);

	/**
	 * Returns a temporary file that the caller must delete. It returns null when no map name is
	 * found or when reading fails.
	 */
	public static  File getJvmMapFile(String coreName) {
		/* We should look for the map file inside the crash log, not in the external
		 * file adjacent to the core file.
		 */

		File mapFile = null;
		File tmpFile = null;
		FileInputStream is = null;
		FileOutputStream tmpOs = null;
		ZipInputStream zip_is = null;
		// A null coreName reaches getMapName as a null array.
		String mapFileName = getMapName(coreName != null ? coreName.getBytes() : null);

		if (trace > 0)
		   System.out.println("Jextract:getjvmmapfile:name="+mapFileName);

		/* Only do this if we found a map file name */
		if(mapFileName != null) {

			try {

			/* Open the map file inside the crash log archive */
			is = new FileInputStream(mapFileName);

			/* Create a temporary map file that will be deleted when we're done with it */
			tmpFile = File.createTempFile("tmp", ".map");

			tmpOs = new FileOutputStream(tmpFile);

			/* Open the ZIP file */
			zip_is = new ZipInputStream(is);

			/* Begin extracting files from the ZIP file */
			ZipEntry entry;

			/* Read the next entry */
			while((entry = zip_is.getNextEntry()) != null) {

				/* Get entry name */
				String entryName = entry.getName();

				// Every entry whose name starts with "jvmmap" is appended to the same temporary
				// file, so several such entries are concatenated.
				if(entryName.startsWith("jvmmap")) {

					/* Iterate over entry contents and write them to the tmp file */
					int count;
					byte[] buffer = new byte[1024];

					while((count = zip_is.read(buffer, 0, 1024)) != -1) {
						tmpOs.write(buffer, 0, count);
					}
				}
			}

			/* Cleanup */
			tmpOs.close();

			/* Show no error */
			mapFile = tmpFile;

			} catch(IOException ioe) {

				/* Inform user we could not load the map file */
				System.err.println("The JVM symbols from \"" + mapFileName + "\" cannot be loaded");

				/* Cleanup */
				if(tmpOs != null) {
					try { tmpOs.close(); } catch (IOException e) {}
				}
				if(tmpFile != null) {
					// On failure the partial temporary file is removed, so only a complete
					// extraction is returned.
					tmpFile.delete();
					tmpFile = null;
				}

				/* Show error */
				mapFile = null;
			} finally {
				try {
					if (zip_is != null) zip_is.close(); else if (is != null) is.close();
				} catch (IOException e) {}
			}
		}

		return mapFile;
	}

	// Java thread stuff
	private native long getModuleCount();
	private native long getModuleData(int index,long[] values);
	private native long getModuleName(int index,char[] name);

	//Write out Environment section
	private native String getVersion();
	private native String getHomeName();
	private native String getLibName();
	private native int getEnvVarLength();
	private native long getEnvVars(byte[] buffer);
	private native String getClasspath();
	private native String getCommandLine();

	private static native String getMapName(byte[] coreName);
	private native SDFFREGISTER[] getRegisters(int threadIndex,Class regClass);
	private native long getExecEnv(int threadId);


	public static native int readBytes(byte[] array, long vmaddress, int length);


	/**
	 * Every sdffWrite* helper writes through SDFFfile and counts bytes toward the progress clock.
	 * Writes made straight to the file are not counted.
	 */
	protected void sdffWriteLong(long val) throws IOException {
		SDFFfile.writeLong(val);
		currentBytesWritten = currentBytesWritten + 8;

		if (false == useIncrement2)
		{
                    if ((currentBytesWritten - savedBytesWritten) > increment1)
                    {
                       doWriteHash();
                    }
                }
                else
                {
                    if ((currentBytesWritten - savedBytesWritten) > increment2)
                    {
                        doWriteHash();
                    }
                }
     	}

	protected void sdffWriteInt(int val) throws IOException {
		SDFFfile.writeInt(val);
		currentBytesWritten = currentBytesWritten + 4;

		if (false == useIncrement2)
		{
		   if ((currentBytesWritten - savedBytesWritten) > increment1)
		   {
                        doWriteHash();
                   }
		}
		else
		{
		   if ((currentBytesWritten - savedBytesWritten) > increment2)
			{
                            doWriteHash();
			}
		}
	}

	protected void sdffWrite(byte[] val) throws IOException {
		SDFFfile.write(val);
		currentBytesWritten = currentBytesWritten + val.length;

		if (false == useIncrement2)
         	{
			   if ((currentBytesWritten - savedBytesWritten) > increment1)
			   {
				    doWriteHash();
			   }
		}
		else
		{
                   if ((currentBytesWritten - savedBytesWritten) > increment2)
                        {
				doWriteHash();
			}
		}
	}

	/**
	 * RandomAccessFile.write(int) writes only the low 8 bits, hence the count of 1.
	 */
	protected void sdffWrite(int val) throws IOException {

		SDFFfile.write(val);
		currentBytesWritten += 1;

		if (false == useIncrement2)
		{
			if ((currentBytesWritten-savedBytesWritten) > increment1 )
			{
					doWriteHash();
		        }
		}
		else
		{
		        if ((currentBytesWritten-savedBytesWritten) > increment2 )
			{
					doWriteHash();
			}
		}
	}
	protected void sdffWrite(byte [] buffer, int offset, int count) throws IOException {

		SDFFfile.write(buffer, offset, count);
		currentBytesWritten += count;

		if (false == useIncrement2) {
			if ((currentBytesWritten-savedBytesWritten) > increment1) {
				doWriteHash();
			}
		} else {
			if ((currentBytesWritten-savedBytesWritten) > increment2) {
				doWriteHash();
			}
		}
	}

	/**
	 * The clock is created on the first tick. Saving the count restarts the interval, so one tick
	 * occurs per increment written.
	 */
	protected void doWriteHash()
 	{
			if(null == clock)
			{
			          clock = new SDFFClock("Copying dump data....",1);
			}

			clock.tick();

		savedBytesWritten = currentBytesWritten;
	}

	/**
	 * Each section's length field is written before its children. For that reason every
	 * constructor in this tree fetches all data and sums child lengths up front, and dump only
	 * replays the values.
	 */
	class SDFFPRTH {
		private SDFFSTD header = null; //SDFFSTD at beginning of the file
		private long nAddressSpaces = 1;
		private SDFFADDRESSSPACE addressSpace = null;
		private byte [] spare = new byte [32]; //Filler to align the PRTH section on an 8 byte boundary
		private long nullMetaData = -1;
		private transient long length = 0; //Length of the memory structure for now - not real length- transient no need to serialize

		SDFFPRTH() {
                	header = new SDFFSTD(SdffConstants.SEGMENT_Sdffprth,1);
                	addressSpace = new SDFFADDRESSSPACE();
	                // The constructor must run after addressSpace exists, because getLength reads
	                // its length.
	                header.setLength(getLength());

          	  	//Setup the filler buffer
     	 	  	for (int i = 0; i < spare.length; i++)
     	 	  	{
     	 	  	    spare[i] = 0x7f;
     	 	  	}
		}

		protected long getLength() {
			// The 32-byte header, 8 for nAddressSpaces, 8 for null metadata, the address space,
			// and the 32-byte spare.
			length = header.getLength() + 8 + 8 + addressSpace.getLength() + 32;
			if (trace >= 2) {
			   System.err.println("Jextract:PRTH: length = " + length + "(0x" + Long.toHexString(length) + ")");
			}
			return (length);
		}


		protected void dump(RandomAccessFile file) {
			try {
				//Write out the SDFFPRTH header
				header.dump(file);

				//Write out the number of address spaces pointed to by this PRTH - just one address space for now
				sdffWriteLong(nAddressSpaces);

				//Write out the (only) address space
				addressSpace.dump(file);

				//Write out the 32 bytes which align the file for now
				sdffWrite(spare);

				//Write out the null MetaData
				sdffWriteLong(nullMetaData);

			} catch (Exception e) {
				System.err.println("Jextract:Error dumping PRTH section");
 				return;
			}
		}
	}

	class SDFFADDRESSSPACE {
		/**
		 * 104 is the fixed part: length 8, eyecatcher 8, id 8, nProcesses 8, index 4, spare 60 and
		 * metadata 8.
		 */
		private long length = 104; //Length of the entire ADDRESSSPACE and SDFFPROCESS section section
		private byte[] eyecatcher = {'A','D','D','R','S','P','C',' '}; //"ADDRSPC"
		private long id = 0;
		private long nProcesses = 1;
		private int index = 0; //Index into this ADDRESSSPACE for SDFFPROCESS - 0 since there is only 1 for now
		private byte [] spare = new byte [60]; //filler now
		private SDFFPROCESS process;
		private long nullMetaData = -1;

		SDFFADDRESSSPACE() {
	                process = new SDFFPROCESS();
	                // The process length is added once here. The process must therefore be fully
	                // built before this line.
	                length = length + process.getLength();
     	 	  	for (int i = 0; i < spare.length; i++)
     	 	  	{
     	 	  	    spare[i] = 0x7f;
     	 	  	}
		}

		protected long getLength() {
		    	if (trace >= 2) {
	    		    System.err.println("Jextract:ADDSPC: length = " + length + "(0x" + Long.toHexString(length) + ")");
	    		}
			return (length);
		}

		protected void dump(RandomAccessFile file) {
			try {
				sdffWriteLong(length);

				sdffWrite(eyecatcher);

				sdffWriteLong(id);
				sdffWriteLong(nProcesses);
				sdffWriteInt(index);

				sdffWrite(spare);

   				//Dump out the PROCESS section - the dump method also calls the other sub-sections
				//Only one process per address space for now
				process.dump(file);

				//Dump out the NULL metadata pointer
				sdffWriteLong(nullMetaData);
			} catch (Exception e) {
				System.err.println("Jextract:Error dumping ADDRESS SPACE section");
				return;
			}
		}
	}

	class SDFFPROCESS {
		/**
		 * 328 is the fixed part: nine 8-byte fields (length, eyecatcher, pid, nThreads,
		 * currThread, signal, signalName, threadOffset, metadata) plus the 256-byte command line.
		 */
		private long length = 328;
		private byte[] eyecatcher = {'P','R','O','C','E','S','S',' '}; //"PROCESS"
		private long pid;
		private long nThreads; //in order to find the threads
		private long currThread; //Update later
		private long signal = 0;
		private byte [] signalName = {'0','0','0','0','0','0','0','0'}; //"00000000"
		private byte [] commandLine = new byte[256]; //command line buffer
		private long threadOffset; //from the beginning of the SDFF file
		private SDFFENVDATA env;
		private SDFFLOADED loaded;
		private SDFFTHREAD[] thread;
		private long nullMetaData = -1; //Null pointer - points to nothing

		SDFFPROCESS() {
	                long space[] = new long[4];

                        nThreads = getThreadCount();

                         // With no threads, thread, env and loaded stay null, and the length stays
                         // 328.
                         if (nThreads > 0)
                         {

                             if (trace >= 2) {
	        		System.err.println("Jextract:SDFFPROCESS - threads = " + nThreads);
                             }
		             thread = new SDFFTHREAD[(int)nThreads];

		             for (int i=0;i<(int)nThreads;i++)
		             {
			         thread[i] = new SDFFTHREAD(i);
                                 getThreadData(i,space);

				 //Update the SDFFPROCESS thread info AFTER the thread is registered
				 thread[i].tid = space[0];
				 // These values replace the ee set from getExecEnv in the SDFFTHREAD constructor.
				 // space[1] is only traced.
				 thread[i].ip = space[2];
				 thread[i].ee = space[3];
			         if (trace >= 3) {
			            System.err.println("Jextract:SDFFPROCESS:thread " + i );
			            System.err.println("Jextract:  tid = " + space[0] + "(0x" + Long.toHexString(space[0]) + ")");
			            System.err.println("Jextract:  esp = " + Long.toHexString(space[1]));
			            System.err.println("Jextract:  eip = " + Long.toHexString(space[2]));
			            System.err.println("Jextract:  ee  = " + Long.toHexString(space[3]));
  			            System.err.println("Jextract:  len = " + thread[i].getLength());
			         }
                                 length = length + thread[i].getLength();
		             }

		             //Update the curr thread variable
		             currThread = getCurrThread();

		             if (trace >= 3) {
		                 System.err.println("Jextract:SDFFPROCESS: curr thread = " + currThread + "(0x" + Long.toHexString(currThread) + ")");
	                     }

	                     env = new SDFFENVDATA();
			     length = length + env.getLength();

		             loaded = new SDFFLOADED();
		             length = length + loaded.getLength();
			 }

		}

		protected long getLength() {
	    		if (trace >= 2) {
	    		   System.err.println("Jextract:PROCESS: length = " + length + "(0x" + Long.toHexString(length) + ")");
	    		}
			return(length);
		}


		protected void dump(RandomAccessFile file) {
			try {
				//write out the PROCESS section
				sdffWriteLong(length);
				sdffWrite(eyecatcher);

				sdffWriteLong(pid);
				sdffWriteLong(nThreads);
				sdffWriteLong(currThread);
				sdffWriteLong(signal);
				sdffWrite(signalName);

				sdffWrite(commandLine);

				sdffWriteLong(threadOffset);


				//Write out the sub sections of the PROCESS section
				if (env != null)
				{ //Assume program generated a dump.
				  env.dump(file);
				}
				// Like env, loaded is null when there are no threads.
				if (loaded != null)
				{
				  loaded.dump(file);
				}


				//write out the threads
				for (int i=0;i<(int)nThreads;i++)
				{
				  thread[i].dump(file);
				}

				//write out metadata
				sdffWriteLong(nullMetaData);

			} catch (Exception e) {
				System.err.println("Jextract:Error dumping PROCESS section");
				return;
			}
		}
	}

	class SDFFTHREAD {
		/**
		 * 104 is the fixed part: length 8, eyecatcher 8, tid 8, type 4, state 4, pStack 8, ip 8,
		 * ee 8, processor 4, spare1 4, spare2 32 and metadata 8.
		 */
		private long length = 104;
		private byte [] eyecatcher = {'T','H','R','E','A','D',' ',' '}; //"THREAD  "
		private long tid;
		private int type = -1; //Update this later on!
		private int state = -1; //Update this later on!
		private long pStack;
		private long ip;
		private long ee;
		private int processor = -1; //Update this later on!
		private int spare1;
		private SDFFJSTACK jstack;
		private SDFFNSTACK nstack;
		private SDFFREGS registers;
		private byte [] spare2 = new byte[32]; //filler for double word alignment or threading later
		private long nullMetaData = -1; //This is the pointer for now

		SDFFTHREAD(int threadIndex) {
	                long data[] = new long[2];

	                //Get the correct stack trace for each thread ready for java and native stacks to use
	                long rc = getStackTrace(threadIndex,data);

	                if (trace > 2)
	                {
	                    System.err.println("Jextract:SDFFTHREAD: rc = " + rc + ", stack base = " + Long.toHexString(data[0]) + ". stack size = " + Long.toHexString(data[1]));
	                }

                        //Get the ExecEnv for the current thread
                        ee = getExecEnv(threadIndex);

                        if (trace > 1)
                        {
                           System.out.println("Jextract:ee for thread " + threadIndex + " is " + ee);
                           System.out.println("Jextract:loading maps for thread " + threadIndex);
                        }		            //If this is the first thread then set up the frame traverser
	                    // frameTraverser is static but frameSetup is per instance. Within one
	                    // Extract the traverser is built by the first thread, and it must exist
	                    // before SDFFJSTACK and SDFFNSTACK run below.
	                    if(frameSetup == false) //this only needs to be done once
	                    {
	                            SDFFRas sdffRas = null;
	                            sdffRas = new SDFFRas();
	                            DvRas dvras = null;

                                    //If incomplete dump then we can't use getRas.
                                    if (doBasicOnly == false)
                                        getRas(sdffRas);

								// When the count is zero or negative, jvm_maps stays null and the
								// loop does not run.
								int n_maps = (int)getModuleCount();
								LoadMap [] jvm_maps = null;
								if (n_maps > 0)
								{
						    	   jvm_maps = new LoadMap[n_maps];
								}
								if (trace > 1)
								{
									System.out.println("Jextract:- n maps="+n_maps);
								}
								for (int i=0;i<n_maps;i++)
								{
									long [] moddata = new long[2];
									// The return value is the name length in chars. moddata[0] is
									// the start address and moddata[1] the size, the same layout
									// MODDATA uses.
									int nChars = (int)getModuleData(i,moddata);
									char [] dllname = new char[nChars];
									getModuleName(i,dllname);
									String dname = new String(dllname).trim();
									jvm_maps[i] = new LoadMap(dname,moddata[0],moddata[1]);
								}
	                            File mapFile = getJvmMapFile(null);
	                            String mapFileName = null;

	                            if(mapFile != null) {
	                                mapFileName = mapFile.getPath();
	                            }
			                    ExReader reader = new ExReader();
			                    frameTraverser = new FrameTraverser(reader,sdffRas.jvmRas, jvm_maps,null,libPath,mapFileName,trace);
			   	    	       	    if(mapFile != null) {
			   	    	       	    	// The temporary map file is deleted as soon as the
			   	    	       	    	// traverser has been built. Its path is not valid after
			   	    	       	    	// this.
			   	    	       	    	mapFile.delete();
			   	    	       	    }

	                            frameSetup = true;
	                    }

                        //Get Java stacks
                        if (trace > 1)
							System.out.println("Jextract: - java stacks");

 			            // Both stacks call getFrameContext separately for the same thread index.
 			            jstack = new SDFFJSTACK(threadIndex);

                        //Get native stacks
                        if (trace > 1)
							System.out.println("Jextract: - native stacks");
 			            nstack = new SDFFNSTACK(threadIndex);

                        //Get registers
						if (trace > 1)
							System.out.println("Jextract: - registers");
 			            registers = new SDFFREGS(threadIndex);

		                // The sub-section lengths are known only after the three objects are
		                // built, so they are added last.
		                length = length + jstack.getLength();
			        length = length + nstack.getLength();
			        length = length + registers.getLength();

 			        //Setup the filler buffer
     	 	  	    spare1 = 0x7f7f;

     	 	  	    for (int i = 0; i < spare2.length; i++)
     	 	  	    {
     	 	  	        spare2[i] = 0x7f;
     	 	  	    }
		}

		protected long getLength() {
		    	if (trace >= 2) {
	    		    System.err.println("Jextract:THREAD: length = " + length + "(0x" + Long.toHexString(length) + ")");
	    		}
			return (length);
		}

		protected void dump(RandomAccessFile file) {
			try {

				//Write out the THREAD section
				sdffWriteLong(length);

				sdffWrite(eyecatcher);

				sdffWriteLong(tid);
				sdffWriteInt(type);
				sdffWriteInt(state);
				sdffWriteLong(pStack);
				sdffWriteLong(ip);
				sdffWriteLong(ee);
				sdffWriteInt(processor);
				sdffWriteInt(spare1);

				//Dump out the java stack trace
				jstack.dump(file);

				//Dump out the native stack trace
				nstack.dump(file);

				//Dump out the registers
				registers.dump(file);

				//Dump out the filler
				sdffWrite(spare2);

				//Dump out the NULL metadata
				sdffWriteLong(nullMetaData);

			} catch (Exception e) {
				System.err.println("Jextract:Error dumping THREAD section");
				return;
			}
		}
	}

	class SDFFREGISTER
	{
		private byte [] name;
		private long    value = 0;

		protected long getLength()
		{
		    // Each register costs its name bytes plus 8 for the value.
		    return(name.length + 8);
		}

		protected void dump(RandomAccessFile file)
		{
		    try
		    {
		        // This writes to the file directly, so register bytes are not counted toward
		        // progress ticks.
		        file.write(name);
		        file.writeLong(value);
		    }

		    catch (Exception e)
		    {
				System.err.println("Jextract:Error dumping REGISTER section");
				return;
		    }

		}
	}

	class SDFFREGS {
		/**
		 * 40 is the fixed part: length, eyecatcher, count, register size and metadata, each 8
		 * bytes.
		 */
		private long length = 40;
		private byte[] eyecatcher = {'R','E','G','I','S','T','E','R'}; //"REGISTER"
		private long count = 0;
		private SDFFREGISTER []regs;
		private long nullMetaData = -1; //This is the pointer for now

		SDFFREGS(int threadIndex) {

		    	// The native side fills and returns SDFFREGISTER instances. count follows the
		    	// array length.
		    	regs = getRegisters(threadIndex, SDFFREGISTER.class);
            	        count = regs.length;

                        for (int i = 0; i< regs.length; i++)
                        {

		            length += regs[i].getLength();

		            if (trace > 3)
		            {
		                System.err.println("Jextract:  " + regs[i].name + " = " + Long.toHexString(regs[i].value));
		            }
			}
		}

		protected long getLength() {
		    	if (trace >= 2) {
	    		    System.err.println("Jextract:REGS: length = " + length + "(0x" + Long.toHexString(length) + ")");
	    		}
			return (length);
		}

		protected void dump(RandomAccessFile file) {
			try {

				//Write out the REGS section
				sdffWriteLong(length);

				sdffWrite(eyecatcher);

				sdffWriteLong(count);
				sdffWriteLong(8); //Length of each register currently 8 bytes (long)

				//Dump out each register
				for (int i = 0; i < count; i++)
				{
				      regs[i].dump(file);
				}

				//Dump out the NULL metadata pointer
				sdffWriteLong(nullMetaData);

			} catch (Exception e) {
				System.err.println("Jextract:Error dumping REGS section");
				return;
			}
		}
	}

	class SDFFENVDATA {
		/**
		 * 64 is the fixed part: length 8, eyecatcher 8, version 32 and four 4-byte size fields.
		 */
		private long length = 64; //64 bytes long for now - not always accurate length calculated before write
		private byte[] eyecatcher = {'E','N','V','D','A','T','A',' '}; //"ENVDATA "
		private byte[] version = new byte[32];
		private int homeDirLen = 0;
		private byte [] homeDir;
		private int libDirSize = 0;
		private byte [] libDir;
		private int envSize = 0;
		private byte[] env;
		private int classSize = 0;
		private byte [] classPath;
		private long nullMetaData = -1; //Null pointer for now - Real one is below
		private byte [] metaData;
		private long metaDataLength = 0;

		SDFFENVDATA() {
	        	String temp = null;
			String unavail = new String("Not available");

			temp = getVersion();
			//If the version is not available then set version to unavailable
			if (temp == null)
			{ //JVM version not available !!!!
			    temp = unavail;
			}

			//Put the version into the buffer to go to the SDFF file
			byte [] buf = temp.getBytes();
			// The byte count is the copy length, cut to the 32-byte field.
			int size = Math.min(buf.length, version.length);
                        System.arraycopy(buf, 0, version, 0, size);

			temp = getHomeName();

			if (temp == null)
			{ //Just continue if not set
			    temp = unavail;
	    		}

        		size = temp.length();

			//Round up to the next 4 bytes if necessary
			int tempSize = (size>>2)<<2;
			// Rounds up to a multiple of 4. For example, 13 becomes 12, and since that is short,
			// 16. The bytes past the text stay zero.
			if ((size - tempSize) != 0)
			{
			    size = (tempSize + 4);
			}

 		        homeDir = new byte[size];
                	System.arraycopy(temp.getBytes(),0,homeDir,0,temp.length());
                	// The rounded size is both the stored length field and the number of bytes
                	// written.
                	homeDirLen = size;
			length = length + homeDirLen;

        		temp = getClasspath();

			if (temp == null)
			{
			    temp = unavail;
        		}

        		size = temp.length();

			//round the length to nearest 4 bytes
			tempSize = (size>>2)<<2;
			if ((size - tempSize) !=0)
			{
			    size = (tempSize + 4);
			}

		        classPath = new byte[size];

                        System.arraycopy(temp.getBytes(),0,classPath,0,temp.length());
                        classSize = size;
                        length = length + size;

        		temp = getLibName();

			if (temp == null)
			{
			    temp = unavail;
			}

        		size = temp.length();

			//Round up to the next 4 bytes
			tempSize = (size>>2)<<2;

			if ((size - tempSize) != 0)
			{
			    size = (tempSize + 4);
			}

		        libDir = new byte[size];

                        System.arraycopy(temp.getBytes(),0,libDir,0,temp.length());
                        libDirSize = size;
                        length = length + size;

			//Get the size of the environment variables
			size = getEnvVarLength();

			//If all environment variables fitted in the standard dump buffer.
			if (size != 0)
			{
			    tempSize = (size>>2)<<2;

			    if ((size - tempSize) != 0)
			    {
				size = (tempSize + 4);
			    }

			    envSize = size;
			    length = length + size;
                            env = new byte[size];

			    //Write the environment variables into env
			    getEnvVars(env);
			}
			else
			{//No environment variables available

                           // Rounding by adding 3 and truncating: "Not available" is 13, so (13 +
                           // 3) becomes 16.
                           size = (unavail.length() + 3); //Add 3 and then round down to a multiple of 4
			   size = (size>>2)<<2;

                           env = new byte[size];
                           System.arraycopy(unavail.getBytes(),0,env,0,unavail.length());
                           envSize = size;

                           length = length + size;


			}

			//insert the command line as metadata
			temp = getCommandLine();

			if (temp == null)
			{
        			temp = unavail;
        		}

        		// The prefix counts toward the rounded metadata size below.
        		temp = "Command line = " + temp; //Add prefix so that we know its the readymade command line

        		size = temp.length();

			//round the length to nearest 4 bytes
			tempSize = (size>>2)<<2;

			if ((size - tempSize) !=0)
			{
			    size = (tempSize + 4);
			}

		        metaData = new byte[size];

                        System.arraycopy(temp.getBytes(),0,metaData,0,temp.length());

                        length = length + size; //For the comand line commandLine metadata
                        metaDataLength = metaDataLength + size;

			//Add the metadata length field to the length of the section
			length += 8;


		}

		protected long getLength() {
	    		if (trace >= 2) {
	    		    System.err.println("Jextract:ENV: length = " + length + "(0x" + Long.toHexString(length) + ")");
	    		}
			return(length);
		}

		protected void dump(RandomAccessFile file) {
			try {
				sdffWriteLong(length);
				sdffWrite(eyecatcher);

				sdffWrite(version);

				sdffWriteInt(homeDirLen);
				sdffWrite(homeDir);

				sdffWriteInt(libDirSize);
				sdffWrite(libDir);

				sdffWriteInt(envSize);
				sdffWrite(env);

				sdffWriteInt(classSize);
				sdffWrite(classPath);

				// A non-empty list is written as its bytes followed by its length.
				if (metaDataLength == 0)
				{
				    sdffWriteLong(nullMetaData);
				}
				else
				{
				    sdffWrite(metaData);

				    sdffWriteLong(metaDataLength);
				}

			} catch (Exception e) {
				System.err.println("Jextract:Error dumping ENVDATA section");
				return;
			}
		}
	}


	class SDFFLOADED {
		class MODDATA {

			private long startAddress;		//Start address of this loaded module
			private long moduleSize;		//Size of this module
			private long nameLength;		//Length of the name of this module
			private char[] name; 			//Module name
			/**
			 * 24 covers start address, size and name length, each 8 bytes. The name and filler are
			 * added below.
			 */
			private long length = 24;		//Starting Length - need to add the size of the module name
			private transient long fillerLen; 		//dependent on length of name - not real length- transient no need to serialize
			private transient long Clen=0;

                        MODDATA(int index)
                        {
	                        long dllData[] = new long[2];

   	                	//Get the length of the module name
                                nameLength = getModuleData(index, dllData);

				if (trace > 2)
				{
                		    System.err.println("Jextract:SDFFLOADED: module " + index + ", returned length " + nameLength);
		                    System.err.println("Jextract:            start Address =  " + Long.toHexString(dllData[0]) + ", size = " + Long.toHexString(dllData[1]));
                		}

		                startAddress = dllData[0];
		                moduleSize   = dllData[1];

                        	name = new char[(int)nameLength];

				// Only half of the returned name length is counted, and dump writes only the first
				// half of the name array.
				Clen = (nameLength / 2);
                        	length += Clen; //length of the string divided by 2
				// Pads the name to 8 bytes. For example, 13 gives 8 - 5 = 3, while 16 gives 8,
				// which becomes 0. The result is 0 to 7, which matches the 7-byte filler in dump.
				fillerLen = (8 - (Clen - ((Clen/8)*8)));

				if (fillerLen == 8) //If it = 8 then there is no filler necessary
				{
				    fillerLen = 0;
				}

				if (trace > 2)
				{
                        	    System.err.println("Jextract:  module " + index + ", str len added " + Clen + ", filler = " + fillerLen);
				}

                        	length += fillerLen; //Include filler for double word alignment

                		getModuleName(index,name);

                	if (trace >= 3) {
                    		System.err.println("Jextract:SDFFLOADED: module " + index + ", name = " + new String(name));
                	}

            		}

            		private long getLength() {
                		if (trace > 2) {
                   		    System.err.println("Jextract:MODDATA: length = " + length + "(0x" + Long.toHexString(length) + ")");
                		}
                		return (length);
            		}

            		protected void dump(RandomAccessFile file) {
           		       byte [] filler = {0,0,0,0,0,0,0};
                               int realSize = (name.length / 2);

                		try {
		                        sdffWriteLong(startAddress);
	        			sdffWriteLong(moduleSize);
                    			sdffWriteLong(name.length/2);

				    	//iterate through name and output to SDFF

				    	for (int i=0;i<realSize;i++)
				    	{
		    		       // Each char is narrowed to its low 8 bits.
		    		       byte val = (byte)name[i];
				       sdffWrite(val); //Write out the byte
					}
				    	getFilePointer();

                                	if (fillerLen != 0)
                                	{
                                            sdffWrite(filler,0,(int)fillerLen); //Filler to round up to 8 byte alignment if necessary
                                	}

		            } catch (Exception e) {
                		    System.err.println("Jextract:Error dumping LOADED:MODDATA section");
                       		    return;
                		}
            		}
		}

		/**
		 * 24 covers length, eyecatcher and metadata. The module count itself is not written.
		 */
		private long length = 24; //24 bytes long for now
		private byte[] eyecatcher = {'L','O','A','D','E','D',' ',' '}; //"LOADED  "
		private MODDATA [] modData;
		private long nullMetaData = -1; //Null pointer for now
		private long count = 0;

		SDFFLOADED() {

		        count = getModuleCount();

			if (trace >= 3) {
		   	    System.err.println("Jextract:SDFFLOADED: module count = " + count);
			}

		        modData = new MODDATA[(int)count];

		        for (int i = 0; i < (int)count; i++)
		        {
		            modData[i] = new MODDATA(i);
		            length = length + modData[i].getLength();
		        }

		}

		protected long getLength() {
	   		if (trace >= 2) {
	   		    System.err.println("Jextract:LOADED: length = " + length + "(0x" + Long.toHexString(length) + ")");
	   		}
			return (length);
		}

		protected void dump(RandomAccessFile file) {
			try {
				//length
				//eyecatcher
				sdffWriteLong(length);
				sdffWrite(eyecatcher);

				for (int i = 0; i < (int)count; i++)
				{
				    modData[i].dump(file);
				}

                                //Dump out the NULL metadata pointer
				sdffWriteLong(nullMetaData);


			} catch (Exception e) {
				System.err.println("Jextract:Error dumping LOADED section");
				return;
			}

		}
	}


	class SDFFNSTACK {
		private SDFFNativeStack nStack;

	        SDFFNSTACK(int threadIndex)
		{
 			ThreadContext fc = new ThreadContext();
			getFrameContext(threadIndex,fc);

			// When the traverser returns no frames, a null array is passed to SDFFNativeStack.
			NativeFrame [] nFrames = frameTraverser.getNativeFrames(fc);
			DvNativeFrame [] dvNFrames = null;

			if (nFrames != null) {
			    dvNFrames = new DvNativeFrame[nFrames.length];

			    for (int i=0;i<nFrames.length;i++) {
			        dvNFrames[i] = new DvNativeFrame(nFrames[i]);
			    }
			}

			nStack = new SDFFNativeStack(dvNFrames);

		}

		protected long getLength() {
	    		if (trace >= 2) {
	    		    System.err.println("Jextract:NSTACK: length = " + nStack.getLength() + "(0x" + Long.toHexString(nStack.getLength()) + ")");
	    		}
			return (nStack.getLength());
		}

		protected void dump(RandomAccessFile file) {
			nStack.printSdff(file);
 		}
	}

	class SDFFJSTACK {
		private SDFFJavaStack jStack;

		SDFFJSTACK(int threadIndex) {
			ThreadContext fc = new ThreadContext();
			getFrameContext(threadIndex,fc);

			// When the traverser returns no frames, a null array is passed to SDFFJavaStack.
			JavaFrame [] jFrames = frameTraverser.getJavaFrames(fc);
			DvJavaFrame [] dvjFrames = null;

			if (jFrames != null) {
			if (trace>1) System.out.println("Jextract:SDFFJSTACK:got frames, n="+jFrames.length);
			    dvjFrames = new DvJavaFrame[jFrames.length];

			    for (int i=0;i<jFrames.length;i++) {
			        dvjFrames[i] = new DvJavaFrame(jFrames[i]);
			    }
			}

			jStack = new SDFFJavaStack(dvjFrames);

		}

		protected long getLength() {
	    		if (trace >= 2) {
	    		    System.err.println("Jextract:JSTACK: length = " + jStack.getLength() + "(0x" + Long.toHexString(jStack.getLength()) + ")");
	    		}
			return (jStack.getLength());
		}

		protected void dump(RandomAccessFile file) {
			jStack.printSdff(file);

		}
	}

	/**
	 * class that holds instances of the SDFFSTD type
	 */
	class SDFFSTD {
	    /**
	     * Starts at 32. The caller adds the body size so that the value written covers the whole
	     * section.
	     */
	    private long length; 	//Length of section - TO BE UPDATED BY CALLER of this module
	    private long type;			//type of the header in the file
	    private byte [] eyecatcher = new byte[8];	//Eyecatcher into the header
	    private long version = SdffConstants.VERSION1_0_0;		//version details - 1.0.0
        private String [] eyecatchers = {SdffConstants.SEGMENT_Eye_SdffHead,SdffConstants.SEGMENT_Eye_SdffPrth,
        			SdffConstants.SEGMENT_Eye_SdffMmem,SdffConstants.SEGMENT_Eye_SdffMem
									};

			/**
			 * secType is used as an index into eyecatchers, so it must be 0 to 3, and the segment
			 * constants must follow the array order.
			 */
			SDFFSTD(long secType) {
				type = secType;

		//Set the eyecatcher depending on the section type
		eyecatcher = eyecatchers[(int)type].getBytes();

				// Four 8-byte fields (length, type, eyecatcher, version). This assumes the
				// eyecatcher string is 8 bytes.
				length = 32;
			}

	        SDFFSTD(long secType, long version) {
			this(secType);
			this.version = version;
	        }

			protected void incLength(long howMuch) {
				length = length + howMuch;
			}

			protected void setLength(long newLength) {
		   		length = newLength;
	    		}

			protected long getLength() {
	    		if (trace >= 2) {
	    		    System.err.println("Jextract:SDFFSTD: length = " + length + "(0x" + Long.toHexString(length) + ")");
	    		}
			return (length);
	    		}


			protected void dump(RandomAccessFile sdff)
	    		{
	        		try {
					//write out the fields
	            			sdffWriteLong(length);
	            			sdffWriteLong(type);
					sdffWrite(eyecatcher);
	            			sdffWriteLong(version);
	        		} catch (Exception e) {
					System.err.println("Jextract:Error dumping SDFFSTD section");
	        			return;
	        		}

			}
	}

	/**
	 * Eight longs, 64 bytes per range, matching the 64 * nRanges in the MMAP length.
	 */
	class SDFFMemRanges {

		private long memory_id=0;		//ID for the memory - 0 for Prototype
	        private long spare=0;			//Filler to align Start_Address to a four byte (or better) boundary
		private long start_address; 	//Virtual address of the memory range
        private long memory_length;	//Size in bytes
        private long offset;   		//Offset from beginning of the file
        private long flags1 = 0;
        private long flags2 = 0;
        private long flags3 = 0;

        }

}
