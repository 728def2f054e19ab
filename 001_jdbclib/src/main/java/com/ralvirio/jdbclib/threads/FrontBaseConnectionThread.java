/*
 * Connects to FrontBase on a worker thread. It uses the same owner and death-queue handling as the
 * parent's threadRunLogic, but puts the credentials into the URL instead of passing them to
 * DriverManager. It also does not print the stack trace on failure.
 */
package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;

import java.sql.Connection;
import java.sql.DriverManager;

public class FrontBaseConnectionThread extends ConnectionThread {
	/*
		Name: FrontBaseConnectionThread<br><br>
		Description: FrontBaseConnectionThread executes JDBC calls
		to establish a new database connection.<br><br>
	*/
	

	public FrontBaseConnectionThread(String fullURL, String user, String password,
	boolean timeoutEnabled, int timeoutValue, JDBCManager connManager, int windowNumber) {
		super(fullURL, user, password, timeoutEnabled, timeoutValue, connManager, windowNumber);
	}

	public void threadRunLogic(){
		// Make the connection
		Connection conn = null;
		try {
			if (m_timeoutEnabled) {
				DriverManager.setLoginTimeout(m_timeout);
			}
			conn = DriverManager.getConnection(buildFrontBaseURL());			
			// Set the connection
			if (getThreadOwner().deathQueueContainsThread(this)) {
				conn.close();
				getThreadOwner().removeThreadFromDeathQueue(this);							
			} else {
				getThreadOwner().setConnection(conn, null);			
			}
		}
		catch (Exception err) {
			if (getThreadOwner().deathQueueContainsThread(this)) {
				getThreadOwner().removeThreadFromDeathQueue(this);
			} else {
				getThreadOwner().setConnection(null, err);						
			}
		}
		finally {
			fireEvent(THREAD_ID, -1, 0);
		}	
	}

	// The FrontBase URL is built differently.
	private String buildFrontBaseURL() {
		// Credentials are appended as path segments. For example, URL "U", user "sa" and password
		// "pw" give "U/user=sa/upasswd=pw". An empty password omits the upasswd segment, giving
		// "U/user=sa".
		StringBuffer buff = new StringBuffer(m_url);
		buff.append("/user=");
		buff.append(m_user);
		// A null password throws NullPointerException here, and threadRunLogic catches it and
		// reports it to the owner as the connection error.
		if (!m_password.equals("")) {
			buff.append("/upasswd=");
			buff.append(m_password);
		}
		return buff.toString();
	}

}
