package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Worker thread base; subclasses do their work in threadRunLogic and report back to the main
 * thread through Cocoa application events.
 */
public abstract class AbstractThread extends Thread {
	
	/**
		Name: AbstractThread <br>
		Description:
		AbstractThread is the parent class for the library's worker threads.
		AbstractThread provides a consistent programming interface for all these classes. <br>
	*/
		
	int THREAD_ID;
	/**
	 * Sent in posted events so the receiver can tell which window started the work.
	 */
	int m_windowNumber;
	JDBCManager m_threadOwner;	// Manager that receives this thread's results
	volatile boolean _cancel = false;
	int m_count;		// These variables can be used to update progress bars
	double m_divisor;		// when implementing the threadRunLogic() method.
	double m_progressIncrement;
	double m_counter;
	/**
	 * Created lazily, so it stays null until the first non-fatal exception is saved.
	 */
	private ArrayList m_nonFatalExceptions;

	public AbstractThread(JDBCManager threadOwner, int windowNumber) {
		THREAD_ID = JDBCManager.ABSTRACT_THREAD;
		m_threadOwner = threadOwner;
		m_windowNumber = windowNumber;
	}

	/*
		Name: run <br>
		Description: Gives the subclass the ability to run withing the context
		of a Cocoa auto release pool. This of means we can create Cocoa objects
		in the subtype and later pass those objects to a delegate.<br>
	*/
	public void run() {
			// Create an autorelease pool so the subthread can use and access
			// all Cocoa classes.
			int poolIndex = NSAutoreleasePool.push();
			// Must run between push and pop so Cocoa objects made by the subclass belong to this
			// pool; an exception here skips the pop.
			threadRunLogic();
			NSAutoreleasePool.pop(poolIndex);
	}

	/*
		Name: threadRunLogic<br>
		Description: This method must be overridden by all descendants.
		The method is called by run() after an autorelease pool
		is created (allowing the subclass to use Cocoa objects). <br>
	*/
	public abstract void threadRunLogic();

	
	/*
		Name: cancel <br>
		Description: Used to set the private cancel flag. The subclass should
		periodically check the status of this flag in threadRunLogic()
		and quit running when it is detected. <br>
	*/
	public void cancel() { _cancel = true; }
	/**
	 * Results go to this manager; events only tell the main thread that work is done.
	 */
	public JDBCManager getThreadOwner() {return m_threadOwner;}


	/*
		Name: fireEvent <br>
		Description: Converts all our data into a Cocoa "Other Event" and add
		it to the main thread's event queue. The main thread can then handle
		it and prefrom an operation (update textfield or process data). <br>
	*/
	void fireEvent(int eventSubtype, int eventNumber, double extraData) {
		// subtype and data1 carry the event subtype and number, extraData travels as a double, and
		// the window number routes the event.
		NSEvent event = NSEvent.otherEvent(
		NSEvent.ApplicationDefined,              
		new NSPoint(0, 0),
		0,
		extraData,
		this.m_windowNumber,
		null,
		(short)-1,
		eventSubtype,
		eventNumber);
	    
		// Posting to the shared application queue means the handler runs on the main thread, not
		// on this worker.
		NSApplication.sharedApplication().postEvent(event, true);
	}	
	
	/**
			Name: getID <br><br>
			Description: Returns one of the THREAD_ID's defined in the subclasses of
			AbstractThread and used for filtering events. <br><br>
	*/
	public int getID() {return THREAD_ID;}
	
	
	/**
			Name: setID <br><br>
			Description: Sets a new THREAD_ID for this object.<br><br>
	*/
	public void setID(int newID) {THREAD_ID = newID;}
	
	/*
		Name: getWindowNumber<br><br>
		Description: Returns the window number that spawned this thread.
		Diffrent UI elements can then reply to messages based on what window
		spawned the thread. <br><br>
	*/
	public int getWindowNumber(){return m_windowNumber;}

	/**
		Name: saveNonFatalException <br>
		Description: saveNonFatalException saves sub-classes Exceptions
		to be later processed and messaged to the user. Any exceptions
		that don't fail the enitire process but should still be reported
		to the user an be stored here. <br>
	*/
	public void saveNonFatalException(Exception e) {
		// Lazy creation keeps threads that never fail from allocating a list.
		if (m_nonFatalExceptions == null) {
			m_nonFatalExceptions = new ArrayList();
		}
		m_nonFatalExceptions.add(e);
	}

	/**
		Name: getNonFatalExceptions() <br>
		Returns a list of just the non fatal Exceptions that were
		added to this thread.<br>
	*/
	public ArrayList getNonFatalExceptions() {
		// Returns null, not an empty list, when nothing was saved.
		return m_nonFatalExceptions;
	}

	/**
		Name: formatElapsedTime
		Description:
		Returns total elapsed time in a human reable format.
		Elapsed time is < 1000 ms, then the ms value is returned.
		If elapsed time >= 1000 ms and < 1 min, then the seconds
		(ms / 1000) value is returned.
		If elapsed time > 1min, then the minuet value (ms / 1000 / min)
		is returned.
	*/
	public static String formatElapsedTime(double elapsedTime) {
		// At most two decimals, e.g. 1234 ms gives "1.23 sec." and 90000 ms gives "1.5 min.".
		DecimalFormat df = new DecimalFormat("#.##");
		String elapsedAsStr = "";
		if (elapsedTime < 1000) {
			elapsedAsStr = (new StringBuffer())
				.append((long)elapsedTime)
				.append(" ms.")
				.toString();		
		} else if (((elapsedTime / 1000)) < 60) {
			elapsedAsStr = (new StringBuffer())
				.append(df.format((elapsedTime / 1000)))
				.append(" sec.")
				.toString();		
		} else {	
			elapsedAsStr = (new StringBuffer())
				.append(df.format((elapsedTime / 1000 / 60)))
				.append(" min.")
				.toString();		
		}
		return elapsedAsStr;
	}

}
