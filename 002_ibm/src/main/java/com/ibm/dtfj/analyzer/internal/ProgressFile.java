package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IProgress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Progress file is how IProgress outputs report progress.
 * 
 * The order of numbers written to the file is:
 *    update, freq (updates every freq miliseconds), steps, step, phases, phase, target, progress
 * followed by the dump name and the step name.
 */
public class ProgressFile implements IProgress {
	
	/**
	 * Layout: eight big-endian ints (32 bytes), then two writeUTF strings, each with a two-byte
	 * length prefix. Readers must use the same order.
	 */
	private File file;
	private RandomAccessFile comms;
	
	/** Name of dump being processed */
	private String dumpName;
	/** Current analyzer being run */
	private String stepName;
	
	/** Number of update, necessary to ensure change */
	private int updateNum;
	/** Time to wait between readings of how analysis is progressing */
	private int sampleDelay;
	/** Current step out of total number of steps */
	private int totalSteps;
	private int step;
	/** Current phase out of total phases */
	private int totalPhase;
	private int phase;
	/** A number which is total completions for target */
	private int target;
	/** Current completions out off target */ 
	private int progress;
	
	/** Has any data changed? */
	private boolean changed;

	/** Optional logger to use instead of System out */
	private Logger logger;

	public ProgressFile(File f) {
		try {
			file = f;
			comms = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			// Unlike the other constructor, nothing is written yet; the changed delay makes the
			// first saveData write.
			setSampleDelayMs(100);
		} catch (FileNotFoundException e) {
			// The logger is still null here, so this goes to System.out. comms stays null, and
			// later saves or reads fail into their logged catch blocks.
			logMessage("Error constructing ProgressFile", e); //$NON-NLS-1$
		}		
	}

	public ProgressFile(String fname, String name) {
		try {
			file = new File(fname);
			comms = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			setDumpName(name);
			setStepName(""); //$NON-NLS-1$
			setSampleDelayMs(100);
			saveData();			
		} catch (FileNotFoundException e) {
			logMessage("Error constructing ProgressFile", e); //$NON-NLS-1$
		}
	}
	
	private void logMessage(String msg, Exception e) {
		if (logger != null) {
			logger.log(Level.WARNING, msg + " file: " + file.getAbsolutePath(), e); //$NON-NLS-1$			
		} else {
			System.out.println(msg + " " + e); //$NON-NLS-1$
			System.out.println(" file: " + file.getAbsolutePath()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}

	/**
	 * Optionally set a logger. If not set messages are sent to System.out
	 * @param l
	 */
	public void setLogger(Logger l) {
		logger = l;
	}
	
	/**
	 * Save data to the progress file if it has been changed
	 */
	public void saveData() {
		if (!isChanged()) {
			return;
		}
		try {
			// The file is rewritten from offset 0 and never truncated. Shorter strings leave stale
			// trailing bytes, which readers skip because of the length prefixes.
			comms.seek(0);
			// Each save bumps the counter. end() sets -200, so its save writes -199, and a
			// negative value tells waitForData the writer has finished.
			updateNum++;
			comms.writeInt(updateNum);
			comms.writeInt(sampleDelay);
			comms.writeInt(totalSteps);
			comms.writeInt(step);
			comms.writeInt(totalPhase);
			comms.writeInt(phase);
			comms.writeInt(target);
			comms.writeInt(progress);
			if (dumpName == null) {
				dumpName = ""; //$NON-NLS-1$
			}
			// writeUTF fails for strings encoding to more than 65535 bytes; the error is logged
			// and the data stays marked changed.
			comms.writeUTF(dumpName);
			if (stepName == null) {
				stepName = ""; //$NON-NLS-1$
			}
			comms.writeUTF(stepName);
			// Forces the record to the storage device before it is marked saved.
			comms.getFD().sync();
			clearChanged();
		} catch (Exception e) {
			logMessage("Failed to save progress data", e); //$NON-NLS-1$
		}		
	}
	
	/**
	 * Read data from the progress file
	 */
	private void readData() {
		try {
			comms.seek(0);
			// An empty file leaves the current values in place.
			if (comms.length() == 0) {
				return;
			}
			// Reading goes through the setters, so differing values mark this object changed and a
			// later saveData would write them back. A short file stops with an exception, leaving
			// the fields partly updated.
			setUpdateNum(comms.readInt());
			setSampleDelayMs(comms.readInt());
			setSteps(comms.readInt());
			setStep(comms.readInt());
			setPhases(comms.readInt());
			setPhase(comms.readInt());
			setTarget(comms.readInt());
			setProgress(comms.readInt());
			setDumpName(comms.readUTF());
			setStepName(comms.readUTF());
		} catch (Exception e) {
			logMessage("Failed to read progress data", e); //$NON-NLS-1$
		}		
	}

	/**
	 * Dump out progress file content. Helpful for testing.
	 */
	public String toString() {
		StringBuffer temp = new StringBuffer(String.valueOf(dumpName));
		temp.append(" : "); //$NON-NLS-1$
		temp.append(stepName);
		temp.append(" | "); //$NON-NLS-1$
		temp.append(" update "); //$NON-NLS-1$
		temp.append(updateNum);
		temp.append(" freq ");  //$NON-NLS-1$
		temp.append(sampleDelay);
		temp.append(" steps ");  //$NON-NLS-1$
		temp.append(totalSteps);
		temp.append(" step "); //$NON-NLS-1$
		temp.append(step);
		temp.append(" phases "); //$NON-NLS-1$
		temp.append(totalPhase);
		temp.append(" phase ");  //$NON-NLS-1$
		temp.append(phase);
		temp.append(" target ");  //$NON-NLS-1$
		temp.append(target);
		temp.append(" progress ");  //$NON-NLS-1$
		temp.append(progress);
		return temp.toString();
	}
	
	/** 
	 * Wait for next new set of updates (called by receiving tooling)
	 */
	public boolean waitForData() {
		try {
			Thread.sleep(sampleDelay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		readData();
		// Becomes false once a negative update number, such as the one end() writes, has been
		// read.
		return updateNum >= 0;
	}

	private void setChanged() {
		changed = true;
	}
	
	public void clearChanged() {
		changed = false;
	}

	public boolean isChanged() {
		return changed;
	}
	
	public void setDumpName(String name) {
		if ((name != null) && (!name.equals(dumpName))) {
			dumpName = name;
			setChanged();
		}
	}

	public String getDumpName() {
		return dumpName;
	}
	

	public void setStepName(String name) {
		if ((name != null) && (!name.equals(stepName))) {
			stepName = name;
			setChanged();
		}
	}

	public String getStepName() {
		return stepName;
	}
	
	/**
	 * Setters mark the data changed only when the value differs, so saving unchanged data writes
	 * nothing.
	 */
	public void setUpdateNum(int num) {
		if (updateNum == num) {
			return;
		}
		updateNum = num;
		setChanged();
	}

	public int getUpdateNum() {
		return updateNum;
	}
	
	public void setSampleDelayMs(int millis) {
		if (sampleDelay == millis) {
			return;
		}
		sampleDelay = millis;
		setChanged();
	}

	public int getSampleDelayMs() {
		return sampleDelay;
	}

	public void setSteps(int num) {
		if (totalSteps == num) {
			return;
		}
		totalSteps = num;
		setChanged();
	}

	public int getSteps() {
		return totalSteps;
	}

	public void setStep(int num) {
		if (step == num) {
			return;
		}
		step = num;
		setChanged();
	}

	public int getStep() {
		return step;
	}

	public void setPhases(int num) {
		if (totalPhase == num) {
			return;
		}
		totalPhase = num;
		setChanged();
	}

	public int getPhases() {
		return totalPhase;
	}

	public void setPhase(int num) {
		if (phase == num) {
			return;
		}
		phase = num;
		setChanged();
	}

	public int getPhase() {
		return phase;
	}

	public void setTarget(int num) {
		if (target == num) {
			return;
		}
		target = num;
		setChanged();
	}

	public int getTarget() {
		return target;
	}

	public void setProgress(int num) { 
		if (progress == num) {
			return;
		}
		progress = num;
		setChanged();
	}

	public int getProgress() {
		return progress;
	}
	
	public void end() {
		setUpdateNum(-200);
		saveData();
		close();
	}
	
	public void close() {
		try {
			if (comms != null) {
				comms.close();
			}
		} catch (IOException e) {
		}
		
	}

	public void delete() {
		close();
		if (file != null) {
			file.delete();
		}
	}


	public void notifyInitialization(String name, int progress, int target) {
		setDumpName(name);
		// Step 1 is taken by reading the dump, so the first analyzer started afterwards is step 2.
		setStep(1);
		setStepName("Reading dump data"); //$NON-NLS-1$
		setTarget(target);
		setProgress(progress);
		saveData();
	}

	public void notifyAnalysisStarting(IAnalyzerBase analyzer, IAnalyzerContext context, String type) {
		// This increment does not mark the data changed. It reaches the file only when a setter in
		// this call or a later one changes a value.
		step++;
		setStepName(analyzer.getName() + ":" + type); //$NON-NLS-1$
		setPhases(0);
		setPhase(0);
		setTarget(0);
		setProgress(0);
		saveData();
	}


	public void notifyAnalysisComplete(IAnalyzerBase analyzer, IAnalyzerContext context, String type) {
	}

	public void notifyAnalysisPhase(IAnalyzerBase analyzer, IAnalyzerContext context,
			int phase, int target) {
		// Here target is the total number of phases; per-phase progress and target restart at
		// zero.
		setPhases(target);
		setPhase(phase);
		setProgress(0);
		setTarget(0);
		saveData();
	}

	public boolean notifyAnalysisProgress(IAnalyzerBase analyzer, IAnalyzerContext context,
			int progress, int target) {
		setTarget(target);
		setProgress(progress);
		saveData();
		return true;
	}
}
