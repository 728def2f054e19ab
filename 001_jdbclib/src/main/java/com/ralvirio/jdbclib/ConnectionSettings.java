/*
 * Holds the JDBC statement options of one connection, each numeric option paired with an enabled
 * flag, and applies them to a Statement through setStatementOptions. Values come either from flat
 * NSUserDefaults keys or from a per-configuration override dictionary stored under
 * "SGCustomConnectionSettings". That dictionary is keyed by configuration name, and its values are
 * strings such as "true" or "30". save, delete, reset and customSettingsExist act on the stored
 * entry named by _currentConfigurationName, which only the String constructor assigns.
 * updateConnectionSettings changes values for the current connection without writing them back.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.sql.Statement;

public class ConnectionSettings
{
    public final static String ConnectionSettingsDidChangeNotification = "ConnectionSettingsDidChange";
    /**
     * Key of this object's entry in the override dictionary; it stays null with the other two
     * constructors.
     */
    String _currentConfigurationName;
    int _timeout;
    boolean _timeoutEnabled;

    int _fetchSize;
    boolean _fetchSizeEnabled;
    int _maxRows;
    boolean _maxRowsEnabled;
    boolean _simpleJDBC;
    boolean _autoCommit;
    /**
     * Set by updateConnectionSettings; together with _userCreated it makes userSpecified return
     * true.
     */
    boolean _setForConnection;
    /**
     * True only when the String constructor found a stored override entry for its name.
     */
    boolean _userCreated;
    boolean _loginTimeoutEnabled;
    int _loginTimeout;

    public ConnectionSettings()
    {
        // Cocoa defaults return false for a missing boolean key and 0 for a missing integer key,
        // so every field gets a value even when nothing has been stored.
        loadValuesFromDefaults();
    }

    public ConnectionSettings(int timeout, boolean timeoutEnabled, int fetchSize,
            boolean fetchSizeEnabled, int maxRows, boolean maxRowsEnabled,
            boolean simpleJDBC, boolean autoCommit, int loginTimeout,
            boolean loginTimeoutEnabled)
    {
        // Values come only from the arguments; no defaults are read and no configuration name is
        // assigned.
        _setForConnection = false;
        _userCreated = false;

        _timeout = timeout;
        _timeoutEnabled = timeoutEnabled;
        _loginTimeout = loginTimeout;
        _loginTimeoutEnabled = loginTimeoutEnabled;
        _fetchSize = fetchSize;
        _fetchSizeEnabled = fetchSizeEnabled;
        _maxRows = maxRows;
        _maxRowsEnabled = maxRowsEnabled;
        _simpleJDBC = simpleJDBC;
        _autoCommit = autoCommit;
    }

    public ConnectionSettings(String configurationName)
    {
        // Depending on whether or not valid custom connection settings exist,
        // load from the defaults or from the custom settings
        this();
        // this() has already loaded the defaults; the fallback path further down loads them a
        // second time.
        NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();
        NSDictionary customSettings = prefs.dictionaryForKey("SGCustomConnectionSettings");
        if (customSettings != null)
        {
            NSDictionary settings = (NSDictionary)customSettings.objectForKey(
                    configurationName);
            if (settings != null)
            {
                // Stored values are strings. Boolean yields true only for "true" (ignoring case),
                // so a missing or different value becomes false. A missing or non-numeric integer
                // string makes new Integer throw NumberFormatException.
                _loginTimeoutEnabled = new Boolean((String)settings
                    .objectForKey("SGLoginTimeoutEnabled")).booleanValue();
                _loginTimeout = new Integer((String)settings
                    .objectForKey("SGLoginTimeout")).intValue();
        
                _timeoutEnabled = new Boolean((String)settings
                    .objectForKey("SGTimeoutEnabled")).booleanValue();
                _timeout = new Integer((String)settings.objectForKey("SGTimeout"))
                    .intValue();
    
                _fetchSizeEnabled = new Boolean((String)settings
                    .objectForKey("SGFetchSizeEnabled")).booleanValue();
                _fetchSize = new Integer((String)settings.objectForKey("SGFetchSize"))
                    .intValue();

                _maxRowsEnabled = new Boolean((String)settings
                    .objectForKey("SGMaxRowsEnabled")).booleanValue();
                _maxRows = new Integer((String)settings.objectForKey("SGMaxRows"))
                    .intValue();

                _simpleJDBC = new Boolean((String)settings
                    .objectForKey("SGSimpleStatements")).booleanValue();
                _autoCommit = new Boolean((String)settings
                    .objectForKey("SGAutocommit")).booleanValue();
    
                // Returning here skips the defaults reload below and marks these settings as user
                // created.
                _currentConfigurationName = configurationName;
                _userCreated = true;
                return;
            }
        }
        
        // If we've gotten this far it means we needed to load from the defaults
        loadValuesFromDefaults();
        // The name is kept even when no override is stored, so a later save can create the entry.
        _currentConfigurationName = configurationName;
    }

    public void updateConnectionSettings(NSDictionary settings)
    {
        // Marks the settings as set for this connection even when the dictionary has none of the
        // keys. Only keys that are present change a field, and nothing is written to the defaults.
        _setForConnection = true;
        if (settings.objectForKey("SGTimeoutEnabled") != null)
            _timeoutEnabled = new Boolean((String)settings.objectForKey("SGTimeoutEnabled")).booleanValue();
        if (settings.objectForKey("SGTimeout") != null)
            _timeout = new Integer((String)settings.objectForKey("SGTimeout")).intValue();
        
        if (settings.objectForKey("SGLoginTimeoutEnabled") != null)
            _loginTimeoutEnabled = new Boolean((String)settings.objectForKey("SGLoginTimeoutEnabled")).booleanValue();
        if (settings.objectForKey("SGLoginTimeout") != null)
            _loginTimeout = new Integer((String)settings.objectForKey("SGLoginTimeout")).intValue();

        if (settings.objectForKey("SGFetchSizeEnabled") != null)
            _fetchSizeEnabled = new Boolean((String)settings.objectForKey("SGFetchSizeEnabled")).booleanValue();
        if (settings.objectForKey("SGFetchSize") != null)
            _fetchSize = new Integer((String)settings.objectForKey("SGFetchSize")).intValue();

        if (settings.objectForKey("SGMaxRowsEnabled") != null)
            _maxRowsEnabled = new Boolean((String)settings.objectForKey("SGMaxRowsEnabled")).booleanValue();
        if (settings.objectForKey("SGMaxRows") != null)
            _maxRows = new Integer((String)settings.objectForKey("SGMaxRows")).intValue();

        if (settings.objectForKey("SGSimpleStatements") != null)
            _simpleJDBC = new Boolean((String)settings.objectForKey("SGSimpleStatements")).booleanValue();
        if (settings.objectForKey("SGAutocommit") != null)
            _autoCommit = new Boolean((String)settings.objectForKey("SGAutocommit")).booleanValue();
    }
    
    NSDictionary getSettingsAsDictionary()
    {
        // Keys and values are parallel arrays paired index by index, so an entry added to one must
        // sit at the same position in the other. Values are written as strings in the form the
        // String constructor parses back.
        Object[] keysArray = new Object[] {"SGTimeoutEnabled", "SGTimeout", 
            "SGLoginTimeoutEnabled", "SGLoginTimeout", "SGFetchSizeEnabled", 
            "SGFetchSize", "SGMaxRowsEnabled", "SGMaxRows", "SGSimpleStatements",
            "SGAutocommit"};
        Object[] valuesArray = new Object[] { String.valueOf(_timeoutEnabled),
            String.valueOf(_timeout), String.valueOf(_loginTimeoutEnabled), 
            String.valueOf(_loginTimeout), String.valueOf(_fetchSizeEnabled),
            String.valueOf(_fetchSize), String.valueOf(_maxRowsEnabled),
            String.valueOf(_maxRows), String.valueOf(_simpleJDBC), 
            String.valueOf(_autoCommit)};
        return new NSDictionary(valuesArray,keysArray);
    }

    public void setTimeout(int timeout) { _timeout = timeout; }
    public int getTimeout() { return _timeout; }

    public void setTimeoutEnabled(boolean timeoutEnabled) { _timeoutEnabled = timeoutEnabled; }
    public boolean isTimeoutEnabled() { return _timeoutEnabled; }

    public void setLoginTimeout(int loginTimeout) { _loginTimeout = loginTimeout; }
    public int getLoginTimeout() { return _loginTimeout; }

    public void setLoginTimeoutEnabled(boolean loginTimeoutEnabled) { _loginTimeoutEnabled = loginTimeoutEnabled; }
    public boolean isLoginTimeoutEnabled() { return _loginTimeoutEnabled; }

    public void setMaxRows(int maxRows) { _maxRows = maxRows; }
    public int getMaxRows() { return _maxRows; }

    public void setMaxRowsEnabled(boolean maxRowsEnabled) { _maxRowsEnabled = maxRowsEnabled; }
    public boolean isMaxRowsEnabled() { return _maxRowsEnabled; }

    public void setFetchSize(int fetchSize) { _fetchSize = fetchSize; }
    public int getFetchSize() { return _fetchSize; }

    public void setFetchSizeEnabled(boolean fetchSizeEnabled) { _fetchSizeEnabled = fetchSizeEnabled; }
    public boolean isFetchSizeEnabled() { return _fetchSizeEnabled; }

    public boolean getSimpleJDBC() { return _simpleJDBC; }
    public void setSimpleJDBC(boolean simpleJDBC) { _simpleJDBC = simpleJDBC; }

    public boolean getAutoCommit() { return _autoCommit; }
    public void setAutoCommit(boolean autoCommit) { _autoCommit = autoCommit; }
    
    public void setStatementOptions(Statement stmt, boolean setMaxRows,
        boolean singleRowext, int maxRowsToFetch) throws Exception
    {
        // In simple JDBC mode the statement keeps its driver's own settings, and none of the
        // options below is applied.
        if (getSimpleJDBC()) return; // Leave the options as they are
                
        // Set the query timeout
        if (isTimeoutEnabled()) stmt.setQueryTimeout(getTimeout());
        if (isFetchSizeEnabled()) stmt.setFetchSize(getFetchSize());
        // setMaxRows chooses between the configured row cap and the single-row extraction path;
        // login timeout and auto commit are not applied to statements here.
        if (setMaxRows)
        {
            if (isMaxRowsEnabled()) stmt.setMaxRows(getMaxRows());
        }
        else
        {
            if (singleRowext)
            {
                // Overrides any configured fetch size set above. Example: setMaxRows false,
                // singleRowext true and maxRowsToFetch 1 give a fetch size of 10 and at most 1
                // row; with singleRowext false, neither value is changed.
                stmt.setFetchSize(10);
                stmt.setMaxRows(maxRowsToFetch);
            }
        }
    }

    /**
     * Reads the flat, application-wide keys, which have the same names as the keys inside each
     * override entry.
     */
    void loadValuesFromDefaults()
    {
        NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();
        _timeoutEnabled = prefs.booleanForKey("SGTimeoutEnabled");
        _timeout = prefs.integerForKey("SGTimeout");
        _loginTimeoutEnabled = prefs.booleanForKey("SGLoginTimeoutEnabled");
        _loginTimeout = prefs.integerForKey("SGLoginTimeout");
        _fetchSizeEnabled = prefs.booleanForKey("SGFetchSizeEnabled");
        _fetchSize = prefs.integerForKey("SGFetchSize");
        _maxRowsEnabled = prefs.booleanForKey("SGMaxRowsEnabled");
        _maxRows = prefs.integerForKey("SGMaxRows");
        _simpleJDBC = prefs.booleanForKey("SGSimpleStatements");
        _autoCommit = prefs.booleanForKey("SGAutocommit");
    }
    
    public void reset()
    {
        // Fields return to the defaults and the stored override entry is removed; _userCreated and
        // _setForConnection keep their values.
        loadValuesFromDefaults();
        delete();
    }
    
    public void delete()
    {
        NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();
        NSDictionary customSettings = prefs.dictionaryForKey("SGCustomConnectionSettings");
        if (customSettings != null)
        {
            NSDictionary settings = (NSDictionary)customSettings.objectForKey(_currentConfigurationName);
            if (settings != null)
            {
                // The dictionary read from the defaults is copied into a mutable one, edited, then
                // written back whole under the same key. Nothing is written when no entry exists
                // for this name.
                NSMutableDictionary mutableSettings = new NSMutableDictionary(customSettings);
                mutableSettings.removeObjectForKey(_currentConfigurationName);
                prefs.setObjectForKey(mutableSettings,"SGCustomConnectionSettings");
            }
        }
    }
    
    public void save()
    {
        NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();
        
        // Get the exact same data structure from the SGCustomConnectionSettings user default
        // Update it with new values
        NSDictionary newSettings = getSettingsAsDictionary();
        NSMutableDictionary mutableSettings = null;
        // Retrieve the custom connection settings, if they exist
        NSDictionary customSettings = prefs.dictionaryForKey("SGCustomConnectionSettings");
        if (customSettings == null)
            mutableSettings = new NSMutableDictionary();
        else
            mutableSettings = new NSMutableDictionary(customSettings);
        // Adds or replaces this configuration's entry and leaves the entries of other
        // configurations unchanged.
        mutableSettings.setObjectForKey(newSettings,_currentConfigurationName);
        prefs.setObjectForKey(mutableSettings,"SGCustomConnectionSettings");
    }
    
    public boolean customSettingsExist()
    {
        // Checks the stored defaults rather than _userCreated, so the result reflects any save or
        // delete made after construction.
        NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();
        NSDictionary customSettings = prefs.dictionaryForKey("SGCustomConnectionSettings");
        if (customSettings != null)
        {
            NSDictionary settings = (NSDictionary)customSettings.objectForKey(_currentConfigurationName);
            if (settings != null)
                return true;
        }
        return false;
    }
    
    public boolean userSpecified()
    {
        // True once a stored override has been loaded or updateConnectionSettings has been called.
        return (_setForConnection || _userCreated);
    }
    
    public boolean userCreated()
    {
        return _userCreated;
    }
    
    public String toString()
    {
        // One field per line, each preceded by a newline, so the text begins with a line break.
        StringBuffer result = new StringBuffer();
        result.append("\ntimeout: ");
        result.append(_timeout);
        result.append("\ntimeoutEnabled: ");
        result.append(_timeoutEnabled);

        result.append("\nloginTimeout: ");
        result.append(_loginTimeout);
        result.append("\nloginTimeoutEnabled: ");
        result.append(_loginTimeoutEnabled);

        result.append("\nfetchSize: ");
        result.append(_fetchSize);
        result.append("\nfetchSizeEnabled: ");
        result.append(_fetchSizeEnabled);
        result.append("\nmaxRows: ");
        result.append(_maxRows);
        result.append("\nmaxRowsEnabled: ");
        result.append(_maxRowsEnabled);
        result.append("\nsimpleJDBC: ");
        result.append(_simpleJDBC);
        
        result.append("\nautoCommit: ");
        result.append(_autoCommit);

        return result.toString();
    }
}
