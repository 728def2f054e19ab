/*
 * Opens a JDBC connection on a worker thread and reports the outcome to its JDBCManager owner. The
 * new connection, or the caught error, goes to the owner through setConnection. The exception is
 * when the owner's death queue holds this thread: then any connection is closed and the thread is
 * removed from that queue.
 */
package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnectionThread extends AbstractThread {
	/*
		Name: ConnectionThread<br><br>
		Description: ConnectionThread executes JDBC calls
		to establish a new database connection.<br><br>
	*/
	
	String m_user;
	String m_password;	
	String m_url;
	boolean m_timeoutEnabled;
	int m_timeout;

	public ConnectionThread(String fullURL, String user, String password,
	boolean timeoutEnabled, int timeoutValue, JDBCManager connManager, int windowNumber)  {
		super(connManager, windowNumber);
		// The identifier marks connection events for filtering.
		THREAD_ID = JDBCManager.CONNECTION_THREAD;
		m_user = user;
		m_password = password;
		m_url = fullURL;
		m_timeoutEnabled = timeoutEnabled;
		m_timeout = timeoutValue;
	}

	public void threadRunLogic(){
		// Make the connection
		Connection conn = null;
		try {
			if (m_timeoutEnabled) {
				// setLoginTimeout is static on DriverManager, so this value, in seconds, also
				// applies to later connection attempts elsewhere in the JVM.
				DriverManager.setLoginTimeout(m_timeout);
			}
			conn = DriverManager.getConnection(m_url, m_user, m_password);			
			// Set the connection
			if (getThreadOwner().deathQueueContainsThread(this)) {
				conn.close();
				getThreadOwner().removeThreadFromDeathQueue(this);							
			} else {
				getThreadOwner().setConnection(conn, null);			
			}
		}
		catch (Exception err) {
			err.printStackTrace();
			if (getThreadOwner().deathQueueContainsThread(this)) {
				getThreadOwner().removeThreadFromDeathQueue(this);
			} else {
				getThreadOwner().setConnection(null, err);						
			}
		}
		finally {
			// This runs on every path, so the main thread is notified after success, failure and
			// discard alike.
			fireEvent(THREAD_ID, -1, 0);
		}	
	}
}
