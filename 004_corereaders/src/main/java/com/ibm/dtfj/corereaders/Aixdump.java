package com.ibm.dtfj.corereaders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Collect information about RS6000/AIX core files
 * and package it up in a format that can be digested by DTFJ 
 *
 */
/*                                                       
 * AIX specific.
 * Core image file format byte ordering is BE and alignment is 1 byte                        
 */
public class Aixdump extends OldDump {

	static boolean verbose = false;
	private MemoryRange[] memoryRanges;
	private int numberOfMemoryRanges;
	private Vector debugFiles;
	private Vector loadedModules = new Vector();
	
	final static int S64BIT = 0x00000001; /* set if this is 64 bit AIX */

	final static int NGPRS = 32;
	final static int NFPRS = 32;
	final static int RLIM_NLIMITS = 8;
	final static int NSIG = 64;
	final static int NSIG64 = 256;
	final static int MAXCOMLEN = 32;
	
	/*
	 * Begin initialising static member variables
	 * Registering the file 'sniffer' method with OldDump
	 */
	static {
		registerDumpSupport(Aixdump.class);
	}	

	/** Required constructor */
	public Aixdump(File file) throws FileNotFoundException {
		super(file);
		setSystemType(4);
		setLittleEndian(false);
		try {
			_coreFile.seek(1276);
			int flags = _coreFile.readInt();
			if ((flags & S64BIT) != 0) {
				bIs32Bit = false;
			} else {
				bIs32Bit = true;
			}
			_coreFile.seek(0);
		} catch (IOException e) { }
		
		header = new CoreHeader (_coreFile,0,true);
		debugFiles = null;
		fillMemoryRanges();		
	}

	/**
	 * @see com.ibm.dtfj.corereaders.Dump#findDebugFiles(name, cf, desperate)
	 */
	public static Vector findDebugFiles(String sig, OldDump cf, boolean desperate) {
		return cf instanceof Aixdump ? ((Aixdump) cf).debugFiles : null;
	} 
		
	/**
	 * @see com.ibm.dtfj.corereaders.Dump#getAdditionalFileNames()
	 */
	public Iterator getAdditionalFileNames(){
		if (debugFiles == null) {
			return new Vector().iterator();
		}
		return debugFiles.iterator();
	}
		
	private int fillLoaderRegions (MemoryRange[] memoryRange, int start) {
		long current_offset = header.c_loader;
		int ret = 0;
		boolean end = false;
		
		try {
			// iterate through the loaded modules
			while (!end) {
				_coreFile.seek(current_offset);
				int il_next = _coreFile.readInt();
				
				// skip il_flags field (don't need it)
				if (!bIs32Bit) {
					_coreFile.readInt();
				}
				
				long il_fd = readPtr();
				
				// step over anonymous entries
				if (il_fd == 0) {
					current_offset += il_next;
					if (il_next == 0) {
						end = true;
					}
				}
				
				// only process non-anonymous entries
				if (il_fd != 0) {
					if (memoryRange != null) {
						long core_offset = current_offset;
						long textorg = readPtr();
						long textsize = readPtr();
						long dataorg = readPtr();
						long datasize = readPtr();
						String filename = readString();
						
						// create a debug file vector if it doesn't already exist
						if (debugFiles == null) {
							debugFiles = new Vector();
						}
						
						// add the module to the list of loaded modules
						AIXLdInfo module = new AIXLdInfo(core_offset, textorg, textsize, dataorg, datasize, filename);
						loadedModules.add(module);
						
						// remember the module file and its data region
						debugFiles.add(filename);
						memoryRange[start + ret] = new MemoryRange (dataorg, il_fd, datasize, filename);
						if (verbose) {
							System.err.println("fillLoaderRegions: found "+filename);
						}
					} 
					
					// move onto the next loaded module
					current_offset += il_next;
					ret++;
					
					// exit when no more modules 
					if (il_next == 0) {
						end = true;
					}
				}						
			}
		} catch (Exception e) {
			// if we tried to read off the end of the file for whatever reason just return 
		}

		return ret;
	}
	
	private long entriesInFile(long count, long offset, int entrySize) {
		if (count <= 0) {
			return 0;
		}
		long available = 0;
		try {
			long length = _coreFile.length();
			if (offset >= 0 && offset < length) {
				available = (length - offset) / entrySize;
			}
		} catch (IOException e) { }
		return Math.min(count, available);
	}
	
	private void fillMemoryRanges() {
		long vmregions = entriesInFile(header.c_vmregions, header.c_vmm, 24);
		long segs = entriesInFile(header.c_segs, header.c_segregion, 32);
		if (header.c_data != 0) {
			numberOfMemoryRanges++;
		}
		if (header.c_stack != 0) {
			numberOfMemoryRanges++;
		}
		numberOfMemoryRanges += vmregions;
		numberOfMemoryRanges += segs;
		numberOfMemoryRanges += fillLoaderRegions(null, 0); 
		
		MemoryRange[] mm = new MemoryRange[numberOfMemoryRanges];
		int count=0;
		if (header.c_data != 0) {
			mm[count]=new MemoryRange (header.c_dataorg,header.c_data,header.c_datasize,"User data");
			count++;
		}
		try {
			_coreFile.seek (header.c_vmm);  /* Seek to vmm list */
			for (int i = 0; i < vmregions; i++) {
				long vmstart = _coreFile.readLong ();
				long vmsize = _coreFile.readLong ();
				long offset = _coreFile.readLong (); 	
				mm[count]=new MemoryRange (vmstart,offset,vmsize,"anonymously mapped area");
				count++;
			}
			_coreFile.seek (header.c_segregion);
			for (int i = 0; i < segs; i++) {
				long sr_base = _coreFile.readLong ();
				long sr_psize = _coreFile.readLong ();
				long sr_offset = _coreFile.readLong ();
				int sr_flag = _coreFile.readInt ();
				/* skip sr_vmid */ _coreFile.readInt ();
				// ignore the open flags just now - leave in for future reference
				StringBuffer strings = new StringBuffer();
				if ((sr_flag & 0x00000000) != 0) {
					strings.append("SEG_AVAIL");
				}
				if ((sr_flag & 0x00000001) != 0) {
					strings.append("SEG_SHARED");
				}
				if ((sr_flag & 0x00000002) != 0) {
					strings.append("SEG_MAPPED");
				}
				if ((sr_flag & 0x00000004) != 0) {
					strings.append("SEG_MRDWR");
				}
				if ((sr_flag & 0x00000008) != 0) {
					strings.append("SEG_DEFER");
				}
				if ((sr_flag & 0x00000010) != 0) {
					strings.append("SEG_MMAP");
				}
				if ((sr_flag & 0x00000020) != 0) {
					strings.append("SEG_WORKING");
				}
				if ((sr_flag & 0x00000040) != 0) {
					strings.append("SEG_RMMAP");
				}
				if ((sr_flag & 0x00000080) != 0) {
					strings.append("SEG_OTHER");
				}
				if ((sr_flag & 0x00000100) != 0) {
					strings.append("SEG_EXTSHM");
				}
				if ((sr_flag & 0x00000200) != 0) {
					strings.append("SEG_TEXT ");
				}
			
				/* exclude segments with no data in the core file */
				if (0 != sr_offset) {
					mm[count] = new MemoryRange (sr_base, sr_offset, sr_psize, "anonymously mapped area");
					count++;
				}
			}
		} catch (IOException e ) {}
		if (header.c_stack != 0) {
			mm[count] = new MemoryRange (header.c_stackorg, header.c_stack, header.c_size, "Stack");
			count++;
		}
		int realcount = fillLoaderRegions(mm, count);
		count += realcount;
		/* Make sure we only return what we need to */
		if (count < numberOfMemoryRanges) {
			memoryRanges = new MemoryRange[count];
			for (int i = 0; i < count; i++) {
				memoryRanges[i] = mm[i];
			}			
		} else {
			memoryRanges = mm;
		}
	}
	
	protected MemoryRange[] getRawMemoryRanges() {
		return memoryRanges;
	}
	
	private CoreHeader header; 
	
	class CoreHeader {
		static final long FULL_CORE 		= 0x0001; /* full core file */
		static final long CORE_VERSION_1 	= 0x0002; /* core file version 1*/
		static final long MSTS_VALID 		= 0x0004; /* multi-threaded state valid */
		static final long CORE_BIGDATA 	    = 0x0008; /* 116G data seg */
		static final long UBLOCK_VALID	    = 0x0010; /* u-block valid */
		static final long USTACK_VALID	    = 0x0020; /* user-thread stack valid */
		static final long LE_VALID 		    = 0x0040; /* little-endian */
		static final long CORE_TRUNC 	    = 0x0080; /* truncated core file */
		static final int POWER_RS1 		    = 0x0001;
		static final int POWER_RSC 		    = 0x0002;
		static final int POWER_RS2 		    = 0x0004;
		static final int POWER_601 		    = 0x0008;
		static final int POWER_603 		    = 0x0020;
		static final int POWER_604 		    = 0x0010; 
		static final int POWER_620 		    = 0x0040;
		static final int POWER_630 		    = 0x0080;
		static final int POWER_A35 		    = 0x0100;
		static final int POWER_RS64II	    = 0x0200;
		static final int POWER_RS64III	    = 0x0400;
		static final int POWER_4 	 	    = 0x0800;
		static final int POWER_MPC7450	    = 0x1000; 

		public byte c_signo; 	/* signal that caused the crash */ 
		public byte c_flag; 	/* flag which indicates content of core file */ 
		public short c_entries; /* number of FD entries in c_fd array */ 
		public int c_version; 	/* core version */ 
		public long c_fdsinfox; /* offset to Fdsinfo structure */ 
		public long c_loader;	/* offset to loader information section */ 
		public long c_lsize;	/* size in bytes of loader information */ 
		public int c_n_thr;	    /* number of thread entries that follow */ 
		public int c_reserved0; /* dummy field */ 
		public long c_thr;	    /* offset to array of thrdctx structures */ 
		public long c_segs;		/* number of Xmalloc or mmap segments in coredump */ 
		public long c_segregion;/* offset to Seginfo data */ 
		public long c_stack;	/* offset to stack */ 
		public long c_stackorg; /* original start of stack */ 
		public long c_size;		/* size of data+stack in file */ 
		public long c_data;		/* file offset of initialized data */ 
		public long c_dataorg; 	/* original start of data segment */  
		public long c_datasize; /* size in bytes of initialized data */ 
		public long c_sdorg;	/* exact start of shared data */ 
		public long c_sdsize;	/* size of shared data */ 
		public long c_vmregions;/* no. of anonymously mapped segs */ 
		public long c_vmm; 		/* offset to Vmmregion structures */ 
		public int c_impl;	 	/* Implementation */   
		public int c_pad;	    /* Pad */   
		public long c_cprs; 	/* Pad to make fixup_dly_exc_hand work */ 
		public long[] c_reserved = new long[7];  	/* extra space */   
		public Thrdctx c_flt;	/* floating point state */ 
		public Userx c_u;	    /* user block */ 
		
		Vector threadVector;
		
		/**
		 * @param rafile
		 * @param l (start offset )
		 * @param b (Read threads - true or false)
		 */
		
		public CoreHeader (RandomAccessFile rafile, long l, boolean b) {
			try {
				rafile.seek(l);
				c_signo 	 = rafile.readByte(); 	/* signal that caused the crash */ 
				c_flag 	  	 = rafile.readByte(); 	/* flag which indicates content of core file */ 
				
				
				if ((c_flag & CORE_TRUNC) != 0) {
					System.out.println("Core file is truncated\n" +
							"***This dump will NOT be adequate for problem determination.***"); 
				}
				
				c_entries 	 = rafile.readShort(); /* number of FD entries in c_fd array */ 
				c_version 	 = rafile.readInt(); 	/* core version */ 
				c_fdsinfox 	 = rafile.readLong(); /* offset to Fdsinfo structure */ 
				c_loader 	 = rafile.readLong();	/* offset to loader information section */ 
				c_lsize	 	 = rafile.readLong();	/* size in bytes of loader information */ 
				c_n_thr	  	 = rafile.readInt();	/* number of thread entries that follow */ 
				c_reserved0 = rafile.readInt(); /* dummy field */ 
				c_thr	 	 = rafile.readLong();	/* offset to array of thrdctx structures */ 
				c_segs		 = rafile.readLong();	/* number of Xmalloc or mmap segments in coredump */ 
				c_segregion = rafile.readLong();/* offset to Seginfo data */ 
				c_stack	 	 = rafile.readLong();	/* offset to stack */ 
				c_stackorg  = rafile.readLong(); /* original start of stack */ 		 
				c_size	 	 = rafile.readLong();	/* size of data+stack in file */ 
				c_data	     = rafile.readLong();	/* file offset of initialized data */ 
				c_dataorg  = rafile.readLong(); 	/* original start of data segment */  
				c_datasize	 = rafile.readLong();		/* size in bytes of initialized data */ 
				c_sdorg	 = rafile.readLong();	/* exact start of shared data */ 
				c_sdsize	 = rafile.readLong();	/* size of shared data */ 
				c_vmregions = rafile.readLong();/* no. of anonymously mapped segs */ 
				c_vmm 		 = rafile.readLong(); 	/* offset to Vmmregion structures */ 
			
				c_impl	 	 = rafile.readInt();	 	/* Implementation */   
				c_pad		 = rafile.readInt();	    /* Pad */   
			
				c_cprs	     = rafile.readLong(); 	/* Pad to make fixup_dly_exc_hand work */ 
            
				for(int i = 0; i < c_reserved.length; i ++) {
				c_reserved[i] = rafile.readLong();  	/* extra space */
				}
			/* read the faulting thread context and the user block */
			if (true == b) {			
				c_flt = new Thrdctx(rafile, rafile.getFilePointer());	/* floating point state */
				c_u = new Userx(rafile, rafile.getFilePointer());	    /* user block */
				Vector threads = new Vector();
				threads.add(c_flt);
                if (c_n_thr > 0) {
                	getThreadData(rafile, threads);
                }
			}
			} catch (IOException ioe) {};
		}
		
		void getThreadData(RandomAccessFile rafile, Vector threadVector) throws IOException {
			rafile.seek(c_thr);  
			/* the further thread entries are not read */
			for (int i = 0; i < c_n_thr; i++) {
			}
		}
	}
	
	class Thrdctx {
		long ti_tid; 		/* Thread ID */
		long ti_pid; 		/* Thread owning process ID */
		long ti_pri; 		/* thread priority - 0..127; might change with time */
		long ti_policy; 	/* thread scheduling policy */
		long ti_state; 		/* TSRUN, TSZOMB, TSSLEEP, etc */
		long ti_flag; 		/* TTRSYS, TTHALT, etc */
		long ti_scount; 	/* thread suspend count */
		long ti_wtype; 		/* type of outstanding wait */
		long ti_wchan; 		/* wait channel */
		long ti_cpu; 		/* time used by this thread (usec?) */
		long ti_cpuid; 		/* CPU # toggled on */
		long ti_affinity; 	/* Bind to cpu */
		long ti_sigmask_loset;	/* current signal mask */
		long ti_sigmask_hiset; 	
		long[] ti_sigmask64 = new long[4];
		long ti_sig_loset; 		/* signals pending to this thread */
		long ti_sig_hiset;  
        long[] ti_sig64 = new long[4];
		long ti_code; 		/* additional siginfo */ /* Assumes its long? Prior to 64 bit this was an int. */
		long ti_scp; 		/* pointer to sigcontext */ /* Assumes its long? Prior to 64 bit this was an int.  */
		long ti_cursig; 	/* current signal being executed */
		byte[] ti_pad = new byte[7]; /* padding Non-decrementing sleep interval */
		long ti_oldmask_loset;	/* restore signal set in sigcheck*/
		long ti_oldmask_hiset;
        long[] ti_oldmask64 = new long[4];
		long ti_stkb; 		/* stack base (/kernel/s64 only) */
		long ti_ucontext; 	/* user state (/kernel/s64 only) */
		long ti_sigsp; 		/* signal stack pointer (/kernel/s64 only) */
		long ti_sigssz; 	/* signal stack pointer (/kernel/s64 only) */
		long ti_userdata; 	/* user data block (ptr) (/kernel/s64 only) */
		long ti_errnopp; 	/* user errno pointer (/kernel/s64 only) */
		long ti_ustk; 		/* top of user thread stack (/kernel/s64 only) */
		/* these must move to real thread statistics list */
		long ti_ticks; 		/* short ticks for stats */
		long ti_dispct; 	/* Dispatch count */
		long ti_fpuct; 		/* FPU dispatch count */
		long ti_watch; 		/* start of active watch points */
        long[] ti_resvd = new long[7]; /* Reserved for future expansion */
        /* appears that 64 bit is different from 32 bit */
        long[] ti_64bit_resvd = new long[8];
        /* 32 bit register and exception state */
        long prev;
        long kjmpbuf;
        long stackfix;
        long intpri;
        long backt;
        byte[] rsvd = new byte[2];
        long curid;
        long excp_type;		/* exception type value */
        long mq;			/* multiply quotient register */
        long tid;
        long fpscr;			/* float pt. status and control register */
        long fpeu;			/* floating point enabled exceptions */
        long fpinfo;		/* floating point info */
        byte[] pad = new byte[2];
        long[] except = new long[5];
        byte[] pad1 = new byte[4];
        long o_iar;
        long o_toc;
        long o_arg1;
        long excbranch;
        long fpscrx;		/* mffs dst register */
        long o_vaddr;
        long[] cachealign = new long[7];
        long alloc;
        long[] srval = new long[16];
		long ti_ru_utime_sec;
        long ti_ru_utime_usec;
        long ti_ru_stime_sec;
        long ti_ru_stime_usec;
        long ti_ru_maxrss;
        long ti_ru_ixrss;
        long ti_ru_idrss;
        long ti_ru_isrss;
        long ti_ru_minflt;
        long ti_ru_majflt;
        long ti_ru_nswap;
        long ti_ru_inblock;
        long ti_ru_oublock;
        long ti_ru_msgsnd;
        long ti_ru_msgrcv;
        long ti_ru_nsignals;
        long ti_ru_nvcsw;
        long ti_ru_nivcsw;
        /* general purpose, floating point and special registers */
        Vector gpr = new Vector(NGPRS);
        Vector fpr = new Vector(NFPRS);
        HashMap specials = new HashMap();
        
        
        public Thrdctx(RandomAccessFile rafile, long l) {
        	try {
	            if (true == bIs32Bit) {
				populate32BitThread();
				} else {
				populate64BitThread();	
				}	
	        } catch (IOException ioe) {};
        }
           
        private void populate64BitThread() throws IOException {
           	/* Thread context */
    		/* from sys/thread.h */
    		
    		ti_tid			= _coreFile.readLong();			/* Thread ID */
    		ti_pid			= _coreFile.readLong(); 			/* Thread owning process ID */
    		ti_pri			= _coreFile.readLong();			/* thread priority - 0..127; might change with time */
    		ti_policy		= _coreFile.readLong();			/* thread scheduling policy */
    		ti_state	 	= _coreFile.readLong();			/* TSRUN, TSZOMB, TSSLEEP, etc */
    		ti_flag	 		= _coreFile.readLong();    		/* TTRSYS, TTHALT, etc */
    		ti_scount	 	= _coreFile.readLong();  			/* thread suspend count */
    		ti_wtype	 	= _coreFile.readLong();  			/* type of outstanding wait */
    		ti_cpu	 		= _coreFile.readLong();			/* time used by this thread (usec?) */
     		ti_cpuid	 	= _coreFile.readInt() ;			/* CPU # toggled on */
     		ti_affinity 	= _coreFile.readInt(); 			/* Bind to cpu */
		    _coreFile.readLong();    		/* job Id */ /* Undocumented */
				
     		ti_wchan	 	= _coreFile.readLong();  			/* wait channel */
   
     		for (int i = 0; i < ti_sigmask64.length; i++) {
     			ti_sigmask64[i]	= _coreFile.readLong();	/* current signal mask */
     		}
			
     		for (int i = 0; i < ti_sig64.length; i++) {
     			ti_sig64[i]	= _coreFile.readLong();		/* signals pending to this thread */
     		}
				
    	    ti_code			= _coreFile.readLong();      		/* additional siginfo */ 
    		ti_scp			= _coreFile.readLong();  			/* pointer to sigcontext */ 
    		ti_cursig	 	= _coreFile.readByte(); 		/* current signal being executed */
    		_coreFile.read( ti_pad); 		/* padding Non-decrementing sleep interval */
    	
    		for (int i = 0; i < ti_oldmask64.length; i++) {
     		ti_oldmask64[i]	= _coreFile.readLong();		/* restore signal set in sigcheck*/
     		}
    				
     		ti_stkb			= _coreFile.readLong();			/* stack base (/kernel/s64 only) */
     		ti_ucontext	 	= _coreFile.readLong(); 		/* user state (/kernel/s64 only) */
    	    ti_sigsp		= _coreFile.readLong();  			/* signal stack pointer (/kernel/s64 only) */
    	    ti_sigssz		= _coreFile.readLong();  			/* signal stack pointer (/kernel/s64 only) */
     	    ti_userdata	 	= _coreFile.readLong();      		/* user data block (ptr) (/kernel/s64 only) */
    		ti_errnopp	 	= _coreFile.readLong(); 	 	/* user errno pointer (/kernel/s64 only) */
    	
     		ti_ustk			= _coreFile.readLong();			/* top of user thread stack (/kernel/s64 only) */
    	/* these must move to real thread statistics list */
    	    ti_ticks	 	= _coreFile.readLong();        		/* short ticks for stats */
     		ti_dispct		= _coreFile.readLong();   			/* Dispatch count */
 			ti_fpuct		= _coreFile.readLong();   			/* FPU dispatch count */
 			ti_watch		= _coreFile.readLong();  			/* start of active watch points */
 		
    		ti_ru_utime_sec		= _coreFile.readLong();	/* user time for thread */ /* Was struct timeval here */
    		ti_ru_utime_usec	= _coreFile.readLong();   
    		_coreFile.readLong();      
       		ti_ru_stime_sec		= _coreFile.readLong(); 	/* system time for thread, shown here for historical ordering */
       		ti_ru_stime_usec	= _coreFile.readLong();
			_coreFile.readLong();                     
			ti_ru_maxrss		= _coreFile.readLong();	/* maximum resident set size */
			ti_ru_ixrss			= _coreFile.readLong();	/* integral shared memory size */
			ti_ru_idrss			= _coreFile.readLong();	/* integral unshared data " */
			ti_ru_isrss			= _coreFile.readLong();	/* integral unshared stack " */
			ti_ru_minflt		= _coreFile.readLong();	/* page reclaims */
			ti_ru_majflt		= _coreFile.readLong();	/* page faults */
			ti_ru_nswap			= _coreFile.readLong();	/* swaps */
			ti_ru_inblock		= _coreFile.readLong();	/* block input operations */
			ti_ru_oublock		= _coreFile.readLong();	/* block output operations */
			ti_ru_msgsnd		= _coreFile.readLong();	/* messages sent */
			ti_ru_msgrcv		= _coreFile.readLong();	/* messages received */
			ti_ru_nsignals		= _coreFile.readLong();	/* signals received */
			ti_ru_nvcsw			= _coreFile.readLong();	/* voluntary context switches */
			ti_ru_nivcsw		= _coreFile.readLong();	/* involuntary " */
		
			for (int i = 0; i < ti_64bit_resvd.length; i++) {
				ti_64bit_resvd[i]		= _coreFile.readLong();  	/* Reserved for future expansion */
			}
				/*
				 * End of 64 bit thread info
				 */
	
			 for (int i = 0; i < NGPRS; i++) {
				gpr.add(new Long(_coreFile.readLong()));
			 }
			 
			 specials.put("msr", new Long(_coreFile.readLong()));		/* 64 bit */
			 specials.put("iar", new Long(_coreFile.readLong()));		/* 64 bit */
			 specials.put("lr", new Long(_coreFile.readLong()));		/* 64 bit */
			 specials.put("ctr", new Long(_coreFile.readLong()));	    /* 64 bit */
			 specials.put("cr", new Long(_coreFile.readLong()));		/* 64 bit */
			 specials.put("xer", new Long(_coreFile.readLong()));		/* 64 bit */
			
			 fpscr 			= _coreFile.readLong();	  /* float pt. status and control register */
			 fpscrx 		= _coreFile.readLong();	  /* mffs dst register */
			 except[1]		= _coreFile.readLong();	  /* exception type */
			 
			 for (int i = 0; i < NFPRS; i++) {
					fpr.add(new Long(_coreFile.readLong()));
			 }
			
			 fpeu 			= _coreFile.readByte();	    /* floating point enabled exceptions */
			 fpinfo 		= _coreFile.readByte();	    /* floating point info */
			 _coreFile.readByte();	    /* floating point info */
			 _coreFile.readByte();	    /* floating point info */
		
			 excp_type 		= _coreFile.readLong();	    /* exception type value */
		}

		private void populate32BitThread() throws IOException {
			/* Thread context */
			/* from sys/thread.h */
			
			ti_tid			= _coreFile.readInt();			/* Thread ID */
			tid 			= ti_tid;
			ti_pid			= _coreFile.readInt(); 			/* Thread owning process ID */
			ti_pri			= _coreFile.readInt();			/* thread priority - 0..127; might change with time */
			ti_policy		= _coreFile.readInt();			/* thread scheduling policy */
			ti_state	 	= _coreFile.readInt();			/* TSRUN, TSZOMB, TSSLEEP, etc */
			ti_flag	 		= _coreFile.readInt();    		/* TTRSYS, TTHALT, etc */
			ti_scount	 	= _coreFile.readInt();  			/* thread suspend count */
			ti_wtype	 	= _coreFile.readInt();  			/* type of outstanding wait */
			ti_wchan	 	= _coreFile.readLong();  			/* wait channel */
			ti_cpu	 		= _coreFile.readInt();			/* time used by this thread (usec?) */
			ti_cpuid	 	= _coreFile.readShort() ;			/* CPU # toggled on */
			ti_affinity 	= _coreFile.readShort(); 				/* Bind to cpu */
			
			ti_sigmask_loset	= _coreFile.readInt();	/* current signal mask */
			ti_sigmask_hiset	= _coreFile.readInt(); 	
			ti_sig_loset			= _coreFile.readInt();		/* signals pending to this thread */
			ti_sig_hiset			= _coreFile.readInt();  
			ti_code			= _coreFile.readLong();      		/* additional siginfo */ 
			ti_scp			= _coreFile.readLong();  			/* pointer to sigcontext */ 
			ti_cursig	 	= _coreFile.readByte(); 			/* current signal being executed */
			_coreFile.read( ti_pad); 				/* padding Non-decrementing sleep interval */
		

			
			ti_oldmask_loset		= _coreFile.readInt();				/* restore signal set in sigcheck*/
			ti_oldmask_hiset		= _coreFile.readInt();
		

			ti_stkb			= _coreFile.readLong();			/* stack base (/kernel/s64 only) */
			ti_ucontext	 	= _coreFile.readLong(); 			/* user state (/kernel/s64 only) */
			ti_sigsp		= _coreFile.readLong();  			/* signal stack pointer (/kernel/s64 only) */
			ti_sigssz		= _coreFile.readLong();  			/* signal stack pointer (/kernel/s64 only) */
			ti_userdata	 	= _coreFile.readLong();      		/* user data block (ptr) (/kernel/s64 only) */
			ti_errnopp	 	= _coreFile.readLong(); 			/* user errno pointer (/kernel/s64 only) */
			
			ti_ustk			= _coreFile.readLong();				/* top of user thread stack (/kernel/s64 only) */
		/* these must move to real thread statistics list */
			ti_ticks	 	= _coreFile.readInt();        		/* short ticks for stats */
			ti_dispct		= _coreFile.readInt();   			/* Dispatch count */
			ti_fpuct		= _coreFile.readInt();   			/* FPU dispatch count */
			ti_watch		= _coreFile.readInt();  			/* start of active watch points */
		
			for (int i = 0; i < ti_resvd.length; i++) {
				ti_resvd[i]		= _coreFile.readInt();  	/* Reserved for future expansion */
			}
			
			_coreFile.readInt();
			prev			= _coreFile.readInt();
			kjmpbuf			= _coreFile.readInt();
			stackfix		= _coreFile.readInt();
			intpri			= _coreFile.readByte();
			backt			= _coreFile.readByte();
			_coreFile.read(rsvd);
			curid			= _coreFile.readInt();
			excp_type		= _coreFile.readInt();	    /* exception type value */
			
			specials.put("iar", new Long(_coreFile.readInt()));
			specials.put("msr", new Long(_coreFile.readInt()));
			specials.put("cr", new Long(_coreFile.readInt()));
			specials.put("lr", new Long(_coreFile.readInt()));
			specials.put("ctr", new Long(_coreFile.readInt()));
			specials.put("xer", new Long(_coreFile.readInt()));
			
			mq 				= _coreFile.readInt();	 /* multiply quotient register */
			tid				= _coreFile.readInt();			/* Thread ID */
 			fpscr			= _coreFile.readInt();		  /* float pt. status and control register */
			fpeu 			= _coreFile.readByte();	    /* floating point enabled exceptions */
			fpinfo 			= _coreFile.readByte();	    /* floating point info */
			_coreFile.read(pad);
			
			for (int i = 0; i < except.length; i++) {
				except[i]		= _coreFile.readInt();
			}
			_coreFile.read(pad1);
			
			o_iar	 			= _coreFile.readInt();
			o_toc 				= _coreFile.readInt();
			o_arg1				= _coreFile.readInt();
			excbranch 			= _coreFile.readInt();
			fpscrx 			= 		_coreFile.readInt();	 /* mffs dst register */
			o_vaddr 		= 		_coreFile.readInt();
		
			for (int i = 0; i < cachealign.length; i++) {
				cachealign[i]		= _coreFile.readInt();
			}

			alloc			= 		_coreFile.readInt();	 
			
			for (int i = 0; i < srval.length; i++) {
				srval[i]		= _coreFile.readInt();
			}
        	/*
        	 * GPRS.
        	 * 
        	 * If 64 bit will need extending to 64 bits.
        	 */ 
        	for (int i = 0; i < NGPRS; i++) {
        		gpr.add(new Long(_coreFile.readInt()));
        	}
        	
        	for (int i = 0; i < NFPRS; i++) {
        		fpr.add(new Long(_coreFile.readLong()));
        	}
        		
		}	
	}
	class Userx {
		private static final int S64BIT = 0x00000001;
		long pi_pid; 		/* unique process id */ /* Assumes its a long. prior to 64 was an int */
		long pi_ppid; 		/* process id of parent */ /* Assumes its a long. prior to 64 was an int */
		long pi_sid; 		/* session id */ /* Assumes its a long. prior to 64 was an int */
		long pi_pgrp; 		/* process group id */ /* Assumes its a long. prior to 64 was an int */
		long pi_uid; 		/* user id */ /* Assumes its a long. prior to 64 was an int */
		long pi_suid; 		/* saved effective uid (from setuid) */ /* Assumes its a long. prior to 64 was an int */
		long pi_ttyp; 		/* &(process tty) */ /* Assumes its a long. prior to 64 was an int */
		long pi_ttyd; 		/* tty device number */
		long pi_ttympx; 	/* multiplexed channel number */
		long pi_nice; 		/* process priority for scheduling */ /* Assumes its a long. prior to 64 was an int */
		long pi_state; 		/* SACTIVE, SIDL, SZOMB, or SSTOP only */
		long pi_flags; 		/* p_flag, see below for definitions */
		long pi_flags2; 	/* process flags */
		long pi_thcount; 	/* process's thread count */
		long pi_cpu; 		/* process cpu time (decaying)----Appears to be an int */
		long pi_pri; 		/* priority, negative is high */
		long pi_adspace; 	/* address space identifier (n/a in 64bit) */
		long pi_majflt; 	/* major page faults */
		long pi_minflt; 	/* minor page faults */
		long pi_repage; 	/* total repages */
		long pi_size; 		/* virtual size of process in (bytes) */
		long pi_r1; 		/* was pi_rss: rss differed Aix 3 to 4 */ /* Aix3 only */
		long pi_utime; 		 /* user time--Appears to be an int (jiffies+) */
		long pi_r2; 		/* was pi_stack: not useful in Aix (sec)*/ /* Aix3 only */
		long pi_stime; 		/* system time (jiffies +) --Appears to be an int*/
		/*
		 * Common credential object - see ucred.h.
		 */
		long cr_ref; 		/* Reference count */
		long cr_ruid; 		/* real user id */ /* Assumes its a long. prior to 64 was an int */
		long cr_uid;		/* effective user id	*/ /* Assumes its a long. prior to 64 was an int */
		long cr_suid; 		/* saved effective user id (from exec) */ /* Assumes its a long. prior to 64 was an int */
		long cr_luid; 		/* Login user id */ /* Assumes its a long. prior to 64 was an int */
		long cr_acctid; 	/* Account id */ /* Assumes its a long. prior to 64 was an int */
		long cr_gid; 		/* effective group id */ /* Assumes its a long. prior to 64 was an int */
		long cr_rgid; 		/* real group id */ /* Assumes its a long. prior to 64 was an int */
		long cr_sgid; 		/* saved effective group id */ /* Assumes its a long. prior to 64 was an int */
		long cr_ngrps; 		/* number of groups in cr_groups--Appears to be an short*/
		long cr_caps; 		/* process capabilities --Appears to be an signed short*/
		long [] un_groups = new long[32]; 	/* supplemental group list */ 
		
		long cr_pag; 		/*Process Authentication Group*/ /* Assumes its a long. prior to 64 was an int */
		long [] cr_mpriv = new long[2]; 	
		long [] cr_ipriv = new long[2]; 	
		long [] cr_epriv = new long[2]; 	
		long [] cr_bpriv = new long[2]; 	
	
		
		long pi_ru_utime_sec;
		long pi_ru_utime_usec;
		long pi_ru_stime_sec;
		long pi_ru_stime_usec;
		long pi_ru_maxrss;
	
		long pi_ru_ixrss;
		long pi_ru_idrss;
		long pi_ru_isrss;
		long pi_ru_minflt;
		long pi_ru_majflt;
		long pi_ru_nswap;
		long pi_ru_inblock;
		long pi_ru_oublock;
		long pi_ru_msgsnd;
		long pi_ru_msgrcv;
		long pi_ru_nsignals;
		long pi_ru_nvcsw;
		long pi_ru_nivcsw;
	
		long pi_cru_utime_sec;
		long pi_cru_utime_usec;
		long pi_cru_stime_sec;
		long pi_cru_stime_usec;
		long pi_cru_maxrss;
	
		long pi_cru_ixrss;
		long pi_cru_idrss;
		long pi_cru_isrss;
		long pi_cru_minflt;
		long pi_cru_majflt;
		long pi_cru_nswap;
		long pi_cru_inblock;
		long pi_cru_oublock;
		long pi_cru_msgsnd;
		long pi_cru_msgrcv;
		long pi_cru_nsignals;
		long pi_cru_nvcsw;
		long pi_cru_nivcsw;
	
		long pi_ioch; 		/* data charged to io */
		long pi_irss; 		/* ave integral rss  */
		long pi_start; 		/* process start time, sec since '70 --prior to 64 this was an int*/
		long [] rlim_cur = new long[RLIM_NLIMITS];
		long [] rlim_max = new long[RLIM_NLIMITS];
	
		long pi_cmask; 		/* file creation mask */ /* prior to 64 this was an short*/	 
		long pi_cdir; 		/* int pointer to current working directory */
		long pi_rdir; 		/* int pointer to root directory */
		long pi_maxofile; 		/* ulimit */
		byte[] pi_comm = new byte[MAXCOMLEN + 1]; 	/* exec'd pathname */
		byte[] pi_pad = new byte[7]; 	
        		
		long pi_drss; 		/* ave integral data rss */
		long pi_trss; 		/* ave integral text rss */
		long pi_dvm; 		/* ave integral data virtual memory */
		long pi_prm; 		/* ave integral page replace mem */
		long pi_tsize; 		/* text size */
		long pi_dsize; 		/* data size (bytes) */
		long pi_sdsize; 	/*shared data size*/
	  	long [] pi_signal = new long[NSIG]; 	/* current signal mask */
	 	long [] pi_sigflags = new long[NSIG]; 	/* current signal flags */
	 	long [] pi_signal64 = new long[NSIG64]; 	/* current signal mask */
	 	long [] pi_sigflags64 = new long[NSIG64]; 	/* current signal flags */
        long [] pi_ss64 = new long[4];  /* alternate signal stack */ 
        long pi_sig_loset;
        long pi_sig_highset;
        long [] pi_resvd = new long[8]; /* RESERVED FOR FUTURE EXPANSION */ /* was 32/4=8 */
        long pi_chk_utime;
        long pi_chk_stime;

		public Userx(RandomAccessFile rafile, long l) {
		}
			
		private void populate32Bit() throws IOException {
			pi_pid 			=  	  _coreFile.readInt(); 		/* unique process id */ /* Assumes its a long. prior to 64 was an int */
			pi_ppid			=  	  _coreFile.readInt(); 		/* process id of parent */ /* Assumes its a long. prior to 64 was an int */
			pi_sid			= 	  _coreFile.readInt(); 		/* session id */ /* Assumes its a long. prior to 64 was an int */
			pi_pgrp			=  	  _coreFile.readInt(); 		/* process group id */ /* Assumes its a long. prior to 64 was an int */
			pi_uid			= 	  _coreFile.readInt(); 		/* user id */ /* Assumes its a long. prior to 64 was an int */
			pi_suid			= 	  _coreFile.readInt(); 		/* saved effective uid (from setuid) */ /* Assumes its a long. prior to 64 was an int */
			pi_ttyp			=  	  _coreFile.readInt(); 		/* &(process tty) */ /* Assumes its a long. prior to 64 was an int */
			pi_ttyd			= 	  _coreFile.readInt(); 		/* tty device number */
			pi_ttympx 		=  	  _coreFile.readInt(); 		/* multiplexed channel number */
			pi_nice			= 	  _coreFile.readInt(); 		/* process priority for scheduling */ /* Assumes its a long. prior to 64 was an int */
			pi_state 		= 	  _coreFile.readInt();		/* SACTIVE, SIDL, SZOMB, or SSTOP only */
			pi_flags 		= 	  _coreFile.readInt(); 			/* p_flag, see below for definitions */
			pi_flags2 		= 	  _coreFile.readInt(); 		/* process flags */
			pi_thcount		=  	  _coreFile.readInt(); 			/* process's thread count */
			pi_cpu 			=  	  _coreFile.readInt(); 		/* process cpu time (decaying)----Appears to be an int */
			pi_pri			=  	  _coreFile.readInt(); 		/* priority, negative is high */
			pi_adspace 		=  	  _coreFile.readInt(); 		/* address space identifier (n/a in 64bit) */
			/* skip six_bits */	  _coreFile.readInt(); 	
			pi_majflt		= 	  _coreFile.readLong(); 			/* major page faults */
			pi_minflt		=  	  _coreFile.readLong(); 			/* minor page faults */
			pi_repage 		= 	  _coreFile.readLong(); 		/* total repages */
			pi_size			=  	  _coreFile.readLong(); 			/* virtual size of process in (bytes) */
			
			pi_r1 			=  	  _coreFile.readInt();			/* was pi_rss: rss differed Aix 3 to 4 */ /* Aix3 only */
			pi_utime		=  	  _coreFile.readInt();		 /* user time--Appears to be an int (jiffies+) */
			pi_r2 		=  	  _coreFile.readInt();				/* was pi_stack: not useful in Aix (sec)*/ /* Aix3 only */
			pi_stime		=  	  _coreFile.readInt(); 		/* system time (jiffies +) --Appears to be an int*/
			/*
			 * Common credential object - see ucred.h.
			 */
			cr_ref 			= 	 _coreFile.readInt(); 			/* Reference count */
			cr_ruid 		= 	 _coreFile.readInt(); 			/* real user id */ /* Assumes its a long. prior to 64 was an int */
			cr_uid			=  	  _coreFile.readInt();				/* effective user id	*/ /* Assumes its a long. prior to 64 was an int */
			cr_suid 		= 	  _coreFile.readInt(); 			/* saved effective user id (from exec) */ /* Assumes its a long. prior to 64 was an int */
			cr_luid 		= 	  _coreFile.readInt(); 			/* Login user id */ /* Assumes its a long. prior to 64 was an int */
			cr_acctid 		=  	  _coreFile.readInt(); 			/* Account id */ /* Assumes its a long. prior to 64 was an int */
			cr_gid 			= 	  _coreFile.readInt(); 			/* effective group id */ /* Assumes its a long. prior to 64 was an int */
			cr_rgid			=  	  _coreFile.readInt(); 			/* real group id */ /* Assumes its a long. prior to 64 was an int */
			cr_sgid 		= 	  _coreFile.readInt(); 			/* saved effective group id */ /* Assumes its a long. prior to 64 was an int */
			cr_ngrps 		=  	  _coreFile.readShort(); 			/* number of groups in cr_groups--Appears to be an short*/
			cr_caps 		= 	  _coreFile.readShort(); 			/* process capabilities --Appears to be an signed short*/
			for (int i = 0; i < un_groups.length; i++) {
				un_groups[i]		= _coreFile.readInt(); 	/* supplemental group list */
			}
		
			/* privilege sets */
			for (int i = 0; i < cr_mpriv.length; i++) {
				cr_mpriv[i]		= _coreFile.readInt();
			}
			for (int i = 0; i < cr_ipriv.length; i++) {
				cr_ipriv[i]		= _coreFile.readInt();
			}
			for (int i = 0; i < cr_epriv.length; i++) {
				cr_epriv[i]		= _coreFile.readInt();
			}
			for (int i = 0; i < cr_bpriv.length; i++) {
				cr_bpriv[i]		= _coreFile.readInt();
			}
			cr_pag			=  	 _coreFile.readInt(); 			/*Process Authentication Group*/ /* Assumes its a long. prior to 64 was an int */	
			/* skip padding */ _coreFile.readInt();
		
			
			pi_ru_utime_sec		=  _coreFile.readInt();	/* user time for process */
			pi_ru_utime_usec	=  _coreFile.readInt();   
			pi_ru_stime_sec		=  _coreFile.readInt(); 	/* system time for process */
			pi_ru_stime_usec	=  _coreFile.readInt();
			pi_ru_maxrss		= _coreFile.readLong();	/* maximum resident set size */
			pi_ru_ixrss			= _coreFile.readLong();	/* integral shared memory size */
			pi_ru_isrss			= _coreFile.readLong();	/* integral unshared stack " */
			pi_ru_minflt		= _coreFile.readLong();	/* page reclaims */
			pi_ru_majflt		= _coreFile.readLong();	/* page faults */
			pi_ru_nswap			= _coreFile.readLong();	/* swaps */
			pi_ru_inblock		= _coreFile.readLong();	/* block input operations */
			pi_ru_oublock		= _coreFile.readLong();	/* block output operations */
			pi_ru_msgsnd		= _coreFile.readLong();	/* messages sent */
			pi_ru_msgrcv		= _coreFile.readLong();	/* messages received */
			pi_ru_nsignals		= _coreFile.readLong();	/* signals received */
			pi_ru_nvcsw			= _coreFile.readLong();	/* voluntary context switches */
			pi_ru_nivcsw		= _coreFile.readLong();	/* involuntary " */
			pi_cru_utime_sec	=  	  _coreFile.readInt();			/* sum of childrens user time */
			pi_cru_utime_usec	=  	  _coreFile.readInt();
			pi_cru_stime_sec	=    		  _coreFile.readInt();	/* sum of childrens system time */
			pi_cru_stime_usec	=  	  _coreFile.readInt();
			pi_cru_maxrss		= _coreFile.readLong();	/* at its max rss */
			pi_cru_ixrss		= _coreFile.readLong();	/* summed up at exit */
			pi_cru_idrss		= _coreFile.readLong();
			pi_cru_isrss		= _coreFile.readLong();
			pi_cru_minflt		= _coreFile.readLong();
			pi_cru_majflt		= _coreFile.readLong();
			pi_cru_nswap		= _coreFile.readLong();
			pi_cru_inblock		= _coreFile.readLong();
			pi_cru_oublock		= _coreFile.readLong();
			pi_cru_msgsnd		= _coreFile.readLong();
			pi_cru_msgrcv		= _coreFile.readLong();
			pi_cru_nsignals		= _coreFile.readLong();
			pi_cru_nvcsw		= _coreFile.readLong();
			pi_cru_nivcsw		=    _coreFile.readLong();
			pi_ioch				=  _coreFile.readLong(); 		/* data charged to io */
			pi_irss				=  _coreFile.readLong(); 		/* ave integral rss  */
			pi_start			=  _coreFile.readLong(); 		/* process start time, sec since '70 --prior to 64 this was an int*/
			/* resource limits */
			for (int i = 0; i < RLIM_NLIMITS; i ++) {
				rlim_cur[i] 	=  _coreFile.readLong();
				rlim_max[i]		=  _coreFile.readLong();
			}
		
			pi_cmask			=  _coreFile.readShort(); 		/* file creation mask */ /* prior to 64 this was an short*/	 
			/* skip two padding bytes */
			_coreFile.readByte();
			_coreFile.readByte();
			pi_cdir		= _coreFile.readInt(); 		/*  pointer to current working directory */
			pi_rdir		= _coreFile.readInt(); 		/*  pointer to current root directory  */
			pi_maxofile = _coreFile.readInt(); 		/* ulimit */                               
			_coreFile.read(pi_comm); 	/* exec'd pathname */               
			_coreFile.read(pi_pad); 
			
			pi_drss				=  _coreFile.readLong(); 		/* ave integral data rss */
			pi_trss				=  _coreFile.readLong(); 		/* ave integral text rss */
			pi_dvm				=  _coreFile.readLong(); 		/* ave integral data virtual memory */
			pi_prm				=  _coreFile.readLong(); 		/* ave integral page replace mem */
			pi_tsize			=  _coreFile.readLong(); 		/* text size */
			pi_dsize			=  _coreFile.readLong(); 		/* data size (bytes) */
			pi_sdsize			=  _coreFile.readLong(); 		/*shared data size*/
		  
			/*
			 * Signals.
			 */
			for (int i = 0; i < pi_signal.length; i++) {
				pi_signal[i]	=  _coreFile.readLong(); 	/* current signal mask */
			}
			for (int i = 0; i < pi_sigflags.length; i++) {
				pi_sigflags[i]	=  _coreFile.readByte(); 	/* current signal flags */
			}
			pi_sig_loset			=  _coreFile.readInt();		/* main signal set */
			pi_sig_highset			=  _coreFile.readInt();		/* main signal set */
			_coreFile.read(new byte[72]);
        
            for (int i = 0; i < pi_resvd.length; i++) {
				pi_resvd[i]	=  _coreFile.readInt(); 	/*  RESERVED FOR FUTURE EXPANSION */
            }
		}
		void populate64Bit() throws IOException {
			pi_pid 			=  	  _coreFile.readLong(); 		/* unique process id */ /* Assumes its a long. prior to 64 was an int */
			pi_ppid			=  	  _coreFile.readLong(); 		/* process id of parent */ /* Assumes its a long. prior to 64 was an int */
			pi_sid			= 	  _coreFile.readLong(); 		/* session id */ /* Assumes its a long. prior to 64 was an int */
			pi_pgrp			=  	  _coreFile.readLong(); 		/* process group id */ /* Assumes its a long. prior to 64 was an int */
			pi_uid			= 	  _coreFile.readLong(); 		/* user id */ /* Assumes its a long. prior to 64 was an int */
			pi_suid			= 	  _coreFile.readLong(); 		/* saved effective uid (from setuid) */ /* Assumes its a long. prior to 64 was an int */
			pi_ttyp			=  	  _coreFile.readLong(); 		/* &(process tty) */ /* Assumes its a long. prior to 64 was an int */
			/* skip padding */	  _coreFile.readLong();			
			pi_ttyd			= 	  _coreFile.readLong(); 		/* tty device number */
			pi_ttympx 		=  	  _coreFile.readLong(); 		/* multiplexed channel number */
			pi_nice			= 	  _coreFile.readLong(); 		/* process priority for scheduling */ /* Assumes its a long. prior to 64 was an int */
			pi_state 		= 	  _coreFile.readLong();		/* SACTIVE, SIDL, SZOMB, or SSTOP only */
			pi_flags 		= 	  _coreFile.readLong(); 			/* p_flag, see below for definitions */
			pi_flags2 		= 	  _coreFile.readLong(); 		/* process flags */
			pi_thcount		=  	  _coreFile.readLong(); 			/* process's thread count */
			pi_cpu 			=  	  _coreFile.readLong(); 		/* process cpu time (decaying)----Appears to be an int */
			pi_pri			=  	  _coreFile.readLong(); 		/* priority, negative is high */
			pi_maxofile		= 	_coreFile.readLong(); 			/* was adp_ufdixmax Aix4 is dynamc */ 
			pi_cdir			=  	_coreFile.readLong(); 			/*  pointer to current working directory */
			pi_rdir			= 	_coreFile.readLong(); 			/*  pointer to current root directory  */
			pi_cmask		=  	_coreFile.readShort(); 			/* file creation mask */ /* prior to 64 this was an short*/	 	
			/* skip padding */ _coreFile.readShort();
			_coreFile.read(pi_comm);
			pi_adspace 		=  	  _coreFile.readLong(); 		/* address space identifier (n/a in 64bit) */
			pi_majflt		= 	  _coreFile.readLong(); 			/* major page faults */
			pi_minflt		=  	  _coreFile.readLong(); 			/* minor page faults */
			pi_repage 		= 	  _coreFile.readLong(); 		/* total repages */
			pi_size			=  	  _coreFile.readLong(); 			/* virtual size of process in (bytes) */
			pi_utime		=  	  _coreFile.readLong();		 /* user time--Appears to be an int (jiffies+) */
			pi_stime		=  	  _coreFile.readLong(); 		/* system time (jiffies +) --Appears to be an int*/
						
			/*Hugely undocumented here*/
			_coreFile.read(new byte[1024]);
			
			pi_ru_utime_sec	=	  		 _coreFile.readLong();	/* user time for process */
			pi_ru_utime_usec = 	  _coreFile.readLong();   
			/* skip */ 		 _coreFile.readLong();			
			pi_ru_stime_sec	= 	  _coreFile.readLong(); 	/* system time for process */
			pi_ru_stime_usec = 	  _coreFile.readLong();
			/* skip */		 _coreFile.readLong(); 
			pi_ru_maxrss		= 	  _coreFile.readLong();	/* maximum resident set size */
			pi_ru_ixrss			= 	  _coreFile.readLong();	/* integral shared memory size */
			pi_ru_idrss			= 	  _coreFile.readLong();	/* integral unshared data " */
			pi_ru_isrss			= 	  _coreFile.readLong();	/* integral unshared stack " */
			pi_ru_minflt		= 	  _coreFile.readLong();	/* page reclaims */
			pi_ru_majflt		= 	  _coreFile.readLong();	/* page faults */
			pi_ru_nswap			= 	  _coreFile.readLong();	/* swaps */
			pi_ru_inblock		= 	  _coreFile.readLong();	/* block input operations */
			pi_ru_oublock		= 	  _coreFile.readLong();	/* block output operations */
			pi_ru_msgsnd		= 	  _coreFile.readLong();	/* messages sent */
			pi_ru_msgrcv		= 	  _coreFile.readLong();	/* messages received */
			pi_ru_nsignals		= 	  _coreFile.readLong();	/* signals received */
			pi_ru_nvcsw			= 	  _coreFile.readLong();	/* voluntary context switches */
			pi_ru_nivcsw		= 	  _coreFile.readLong();	/* involuntary " */
			pi_cru_utime_sec	=  	  _coreFile.readLong();			/* sum of childrens user time */
			pi_cru_utime_usec	=  	  _coreFile.readLong();
			/* skip */	  		  _coreFile.readLong();
			pi_cru_stime_sec	=    		  _coreFile.readLong();	/* sum of childrens system time */
			pi_cru_stime_usec	=  	  _coreFile.readLong();
			/* skip */			  _coreFile.readLong();
			pi_cru_maxrss		=  	  _coreFile.readLong();	/* at its max rss */
			pi_cru_ixrss		=  	  _coreFile.readLong();	/* summed up at exit */
			pi_cru_idrss		=    		  _coreFile.readLong();
			pi_cru_isrss		=    		  _coreFile.readLong();
			pi_cru_minflt		=    		  _coreFile.readLong();
			pi_cru_majflt		=    		  _coreFile.readLong();
			pi_cru_nswap		=    		  _coreFile.readLong();
			pi_cru_inblock		=    		  _coreFile.readLong();
			pi_cru_oublock		=    		  _coreFile.readLong();
			pi_cru_msgsnd		=    		  _coreFile.readLong();
			pi_cru_msgrcv		=    		  _coreFile.readLong();
			pi_cru_nsignals		=    		  _coreFile.readLong();
			pi_cru_nvcsw		=    		  _coreFile.readLong();
			pi_cru_nivcsw		=    		  _coreFile.readLong();
			pi_ioch				=  _coreFile.readLong(); 		/* data charged to io */
			pi_irss				=  _coreFile.readLong(); 		/* ave integral rss  */
			pi_start			=  _coreFile.readLong(); 		/* process start time, sec since '70 --prior to 64 this was an int*/
			/* resource limits */
		
			for (int i = 0; i < RLIM_NLIMITS; i++) {
				rlim_cur[i] =  _coreFile.readLong();
				rlim_max[i]		=  _coreFile.readLong();		
			}
			pi_drss				=  _coreFile.readLong(); 		/* ave integral data rss */
			pi_trss				=  _coreFile.readLong(); 		/* ave integral text rss */
			pi_dvm				=  _coreFile.readLong(); 		/* ave integral data virtual memory */
			pi_prm				=  _coreFile.readLong(); 		/* ave integral page replace mem */
			pi_tsize			=  _coreFile.readLong(); 		/* text size */
			pi_dsize			=  _coreFile.readLong(); 		/* data size (bytes) */
			pi_sdsize			=  _coreFile.readLong(); 		/*shared data size*/
		  
			/*
			 * Signals.
			 */
			
			for (int i = 0; i < pi_signal64.length; i++) {
				pi_signal64[i] =  _coreFile.readLong(); 	/* current signal mask */
			}


			for (int i = 0; i < pi_sigflags64.length; i++) {
				pi_sigflags64[i] =  _coreFile.readLong(); 	/* current signal flags */
			}
			/* alternate signal stack */
			for(int i= 0; i < pi_ss64.length; i++) {
				pi_ss64[i] = _coreFile.readLong();
			}
			_coreFile.read(new byte[72]);
			pi_chk_utime = _coreFile.readLong(); 
			pi_chk_stime = _coreFile.readLong(); 
			pi_resvd[4]	=  _coreFile.readLong(); 	/*  RESERVED FOR FUTURE EXPANSION */ 
		}
		
	}
	public String getCommandLine() {
		return null;
	}
	
	/**
	 * @param file
	 * @see com.ibm.dtfj.corereaders.OldDump#isSupportedDump(RandomAccessFile)
	 */
	public static boolean isSupportedDump(RandomAccessFile file) {
		boolean result = false;
		long offset1 = 0;
		long offset2 = 0;
		/*
		 * Treat the file as an AIX core if the two offsets stored after the
		 * header start are positive, ascending and within the file.
		 */
		try {
			file.seek(8);
			offset1 = file.readLong();
			offset2 = file.readLong();
		} catch (IOException ioe) {
			System.err.println("Problem determining if this is an AIX core");
			return false;
		}
		
		try {
			long length = file.length();
			if (((offset1 > 0) && (offset2 > 0)) && (offset2 > offset1) && (offset1 < length) && (offset2 < length)) {
				if (verbose) {
					System.err.println("isSupportedDump: Whoopee looks like its an aix core file");
				}
				result = true;
			}
		} catch (IOException ioe) {}
		
		return result;
	}
	class AIXLdInfo { 
		long core_offset;
		long textorg;
		long textsize;
		long dataorg;
		long datasize;
		String filename;

		public AIXLdInfo(long core_offset, long textorg, long textsize, long dataorg, long datasize, String filename) {
			this.core_offset = core_offset;
			this.textorg = textorg;
			this.textsize = textsize;
			this.dataorg = dataorg;
			this.datasize = datasize;
			this.filename = filename;
		}
	}
}
