/*
 * Finds JDBC drivers from two sources, the user's saved driver rows in user defaults and a bundled
 * DriverDatabase property list, and loads each driver class by reflection. loadDriversFromDatabase
 * drives it: it loads the user rows first through loadUserJDBCDrivers. It then adds each database
 * entry whose base class has not been seen yet. Results go into a name-to-URL map and a
 * base-class-to-code-location dictionary. The editable driver table leaves through
 * getTableVersionOfJDBCDriverList and comes back through savePreferencesAndReloadDrivers, which
 * saves the rows and reloads. One shared instance sits in a static field.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPropertyListSerialization;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

public class JDBCDriverManager {

    /**
     * Each constructor call sets this, so the most recently built instance is the one getInstance
     * returns.
     */
    static JDBCDriverManager _instance;
    private static final String BASE_CLASS = "BaseClass";
    private static final String NAME = "Name";
    private static final String URL = "URL";
    
    private ArrayList _jdbcDriversArray;
    /**
     * User driver rows keyed by name; each row holds name, base class, URL and an optional fourth
     * enabled cell.
     */
    private TreeMap _jdbcDrivers;
    /**
     * Column titles in the same order as the row cells and as the four lists from
     * getTableVersionOfJDBCDriverList.
     */
    NSMutableArray _jdbcDriversColumns = new NSMutableArray();
    
    /**
     * Holds base class names; the database pass skips any base class already listed here.
     */
    private ArrayList _loadedDrivers; // keeps track of what is loaded
    
    // driver URLs keyed by driver name
    private TreeMap _drivers;

    // String of the file location keyed by base class
    private NSMutableDictionary _driverLocations;

    private NSMutableArray _driverFileList;

    // driver exceptions that are not fatal to loading the drivers
    private ArrayList _nonFatalExceptions;

    // Driver information
    private NSDictionary _driverDatabase;
    
    public JDBCDriverManager() {
        _jdbcDriversColumns.addObject(NAME);
        _jdbcDriversColumns.addObject("Base Class");
        _jdbcDriversColumns.addObject(URL);
        _jdbcDriversColumns.addObject("Enabled");
        _instance = this;
    }
    
    public static JDBCDriverManager getInstance() {
        if (_instance == null) {
            _instance = new JDBCDriverManager();
        }
        return _instance;
    }

    /**
     * Created on the first failure; the list only grows, and no method here empties it.
     */
    private void saveNonFatalException(Exception e) {
        if (_nonFatalExceptions == null) {
            _nonFatalExceptions = new ArrayList();
        }
        _nonFatalExceptions.add(e);
    }

    public ArrayList getNonFatalExceptions() {
        return _nonFatalExceptions;
    }

    public ArrayList getLoadedDrivers() {
        if (_loadedDrivers == null) {
            _loadedDrivers = new ArrayList();
        }
        return _loadedDrivers;
    }

    /**
     * Null until getLoadedDrivers or a load has created the list; after that it returns a new
     * NSArray snapshot of it.
     */
    public NSArray getLoadedBaseClasses() {
        if (_loadedDrivers != null) {
            return new NSArray(_loadedDrivers.toArray());
        }
        return null;
    }

    public NSDictionary getDriverDatabase() {
        return _driverDatabase;
    }

    public TreeMap getJDBCDrivers() {
        if (_drivers == null) {
            _drivers = new TreeMap();
        }
        return _drivers;
    }

    public NSMutableDictionary getJDBCDriverLocations() {
        if (_driverLocations == null) {
            _driverLocations = new NSMutableDictionary();
        }
        return _driverLocations;
    }

    /**
     * Reads _drivers directly, so getJDBCDrivers or a load must already have created the map.
     */
    public NSArray getJDBCDriverKeysArray() {
        return new NSArray(_drivers.keySet().toArray());
    }
    
    public NSArray getJDBCDriverValuesArray() {
        return new NSArray(_drivers.values().toArray());
    }

    public NSMutableArray getColumnsForJDBCDriverTable() {
        return _jdbcDriversColumns;
    }

    /**
     * Loads and instantiates the class and returns the URL string of its code source, such as a
     * jar path. Any failure returns the empty string, including a class with no code source, where
     * getCodeSource yields null.
     */
    public String loadDriverClass(String baseClass) {
        String driverLocation = "";
        try {
            Class jdbcDriverClass = Class.forName(baseClass);
            Object driver = jdbcDriverClass.newInstance();
            driverLocation = driver.getClass().getProtectionDomain().
                            getCodeSource().getLocation().toString();
        } catch (Exception e) {}
        return driverLocation;
    }
    
    public void loadDriversFromDatabase() {
        // Reset so base classes from a previous load don't block this one. _drivers and the
        // location dictionary are not reset here, so earlier entries remain unless the caller
        // clears them, as savePreferencesAndReloadDrivers does.
        getLoadedDrivers().clear();
        
        // User rows go first, so their base classes land in loadedDrivers and take precedence over
        // the bundled database.
        loadUserJDBCDrivers();
        
        ArrayList loadedDrivers = getLoadedDrivers();
        
        String databasePath = NSBundle.mainBundle().pathForResource("DriverDatabase", "plist");
        File databaseFile = new File(databasePath);
        NSData data = new NSData(databaseFile);
        // The file is read whole and parsed as a text property list. Its top level must be a
        // dictionary of driver dictionaries holding BaseClass, Name and URL keys.
        NSDictionary driverDatabase = (NSDictionary)NSPropertyListSerialization.propertyListFromString(new String(data.bytes(0, data.length())));
        _driverDatabase = driverDatabase;
        Enumeration e = driverDatabase.keyEnumerator();
        
        while (e.hasMoreElements()) {
            NSDictionary driverInfo = (NSDictionary)driverDatabase.
                    objectForKey(e.nextElement());
            String baseClass = (String)driverInfo.objectForKey(BASE_CLASS);
            String fileLocation = null;
            String name = null;
            String url = null;
            // Also skips base classes from user rows that were disabled or failed to load, because
            // loadDrivers records those too.
            if (!loadedDrivers.contains(baseClass)) {
                try {
                    Class jdbcDriverClass = Class.forName(baseClass);
                    Object driver = jdbcDriverClass.newInstance();
                    fileLocation = driver.getClass().getProtectionDomain().
                                    getCodeSource().getLocation().toString();
                    name = (String)driverInfo.objectForKey(NAME);
                    url = (String)driverInfo.objectForKey(URL);

                    // A database name equal to a user row's name replaces that row's URL in the
                    // map.
                    getJDBCDrivers().put(name, url);
                    getJDBCDriverLocations().setObjectForKey(fileLocation, baseClass);
                    loadedDrivers.add(baseClass);
                } catch (java.lang.UnsupportedClassVersionError err) {
                    err.printStackTrace();
                } catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Returns the first name, in ascending name order, whose stored URL starts with the argument;
     * otherwise it returns null. For example, the argument "abc:xyz" matches a stored
     * "abc:xyz/path".
     */
    public String getDriverNameForURL(String url) {
        for (Object name : getJDBCDrivers().keySet()) {
            String driverURL = (String)getJDBCDrivers().get(name);
            if (driverURL.startsWith(url)) {
                return (String)name;
            }
        }
        return null;
    }
    
    private void loadUserJDBCDrivers() {
        loadJDBCDriverListFromUserDefaults();
        // Defaults may hold no list; then the map from an earlier save is kept, or an empty one is
        // made.
        if (_jdbcDrivers == null) {
            _jdbcDrivers = new TreeMap();
        }
        loadDrivers();
    }

    /**
     * For each user row it loads the base class in cell 1. On success it maps name to URL and base
     * class to location; each failure is stored as a non-fatal exception.
     */
    private void loadDrivers() {
        ArrayList loadedDrivers = getLoadedDrivers();
        Object key = null;
        Iterator e = _jdbcDrivers.keySet().iterator();
        while (e.hasNext()) {
            key = e.next();
            NSMutableArray driverInfo = (NSMutableArray)_jdbcDrivers.get(key);
            if (driverInfo != null) {
                // A fourth cell is the enabled flag. Three-cell rows, the form evolveJDBCDrivers
                // extends, count as enabled.
                if (driverInfo.count() > 3) {
                    Object enabled = driverInfo.objectAtIndex(3);
                    boolean driverEnabled = false;
                    // Only a numeric 1, as Integer or Long, enables the driver; any other value or
                    // type leaves it off.
                    if (enabled instanceof Integer) {
                        driverEnabled = (((Integer)enabled).intValue() == 1) ? true : false;
                    } else if (enabled instanceof Long) {
                        driverEnabled = (((Long)enabled).intValue() == 1) ? true : false;
                    }
                    if (driverEnabled) {
                        try {
                            Class jdbcDriverClass = Class.forName((String)driverInfo.objectAtIndex(1));
                            Object driver = jdbcDriverClass.newInstance();
                            String fileLocation = driver.getClass().getProtectionDomain().
                                            getCodeSource().getLocation().toString();
                            getJDBCDrivers().put(driverInfo.objectAtIndex(0), driverInfo.objectAtIndex(2));
                            getJDBCDriverLocations().setObjectForKey(fileLocation, driverInfo.objectAtIndex(1));
                        } catch (Exception err) {
                            saveNonFatalException(err);
                        }
                    }
                } else {
                    try {
                        Class jdbcDriverClass = Class.forName((String)driverInfo.objectAtIndex(1));
                        Object driver = jdbcDriverClass.newInstance();
                        String fileLocation = driver.getClass().getProtectionDomain().
                                        getCodeSource().getLocation().toString();
                        getJDBCDrivers().put(driverInfo.objectAtIndex(0), driverInfo.objectAtIndex(2));
                        getJDBCDriverLocations().setObjectForKey(fileLocation, driverInfo.objectAtIndex(1));
                    } catch (Exception err) {
                        saveNonFatalException(err);
                    }
                }
                // Added whether or not the row was enabled or loaded, so the database pass never
                // retries this base class.
                loadedDrivers.add(driverInfo.objectAtIndex(1));
            }
        }
    }

    /**
     * Writes the ordered name list under JDBC_DRIVER_ARRAY and each row under its own name as a
     * separate defaults key. Driver names therefore share the key space with other settings.
     * _jdbcDrivers must be set before this is called.
     */
    public void saveJDBCDriverListToUserDefaults() {
        Object[] keyArray = null;
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();

        keyArray = _jdbcDrivers.keySet().toArray();
        defaults.setObjectForKey(new NSArray(keyArray), Preferences.JDBC_DRIVER_ARRAY);
        for (int i=0; i<keyArray.length; i++) {
            Object[] valueArray = new Object[4];
            ((NSMutableArray)_jdbcDrivers.get(keyArray[i])).getObjects(valueArray);
            defaults.setObjectForKey(new NSArray(valueArray), (String)keyArray[i]);
        }
    }

    /**
     * Rebuilds _jdbcDrivers only when defaults hold a name list; otherwise the current map stays.
     */
    private void loadJDBCDriverListFromUserDefaults() {
        String key = null;
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        NSArray driverList = defaults.arrayForKey(Preferences.JDBC_DRIVER_ARRAY);
        Enumeration keys = null;
        if (driverList != null) {
            _jdbcDrivers = new TreeMap();
            for (keys = driverList.objectEnumerator(); keys.hasMoreElements();) {
                key = (String)keys.nextElement();
                NSArray row = defaults.arrayForKey(key);
                // Copied, since the defaults hand back immutable rows; loadDrivers skips a missing one.
                _jdbcDrivers.put(key, (row == null) ? null : new NSMutableArray(row));
            }
        }
    }

    /**
     * Column-major result: four parallel lists, with row i being keys[i], bases[i], urls[i] and
     * enabled[i]. For example, two drivers give four lists of size two. A row without a flag shows
     * Integer 1, matching how loadDrivers treats it.
     */
    public ArrayList getTableVersionOfJDBCDriverList() {
        ArrayList result = new ArrayList();
        ArrayList keys = new ArrayList();
        ArrayList bases = new ArrayList();
        ArrayList urls = new ArrayList();
        ArrayList enabled = new ArrayList();
        
        result.add(keys);
        result.add(bases);
        result.add(urls);
        result.add(enabled);
        
        Iterator e = _jdbcDrivers.keySet().iterator();
        
        Object key = null;
        NSMutableArray driverArray = null;
        
        while (e.hasNext()) {
            key = e.next();
            driverArray = (NSMutableArray)_jdbcDrivers.get(key);
            keys.add(driverArray.objectAtIndex(0));
            bases.add(driverArray.objectAtIndex(1));
            urls.add(driverArray.objectAtIndex(2));
            if (driverArray.count() > 3) {
                enabled.add(driverArray.objectAtIndex(3));
            } else {
                enabled.add(new Integer(1));
            }
        }
        return result;
    }

    /**
     * Takes the table in the same column-major form, one list per column. The row count comes from
     * the first list, so every column list needs at least that many entries. Each row gets one
     * cell per column.
     */
    public ArrayList savePreferencesAndReloadDrivers(Object[] items) {
        NSMutableArray rowArray = null;
        
        Object item = null;

        int driverCount = ((ArrayList)items[0]).size();
        
        int i=0;

        // Old rows and the name-to-URL map are dropped, so the reload lists only what the table
        // now holds.
        _jdbcDrivers = new TreeMap();
        _drivers = null;

        for (int j=0; j<driverCount; j++) {
            rowArray = new NSMutableArray();
            for (i=0; i<items.length; i++) {
                item = ((ArrayList)items[i]).get(j);
                // A duplicate name gets " copy" appended until it is free, so no row overwrites
                // another.
                while ((i == 0) && (_jdbcDrivers.containsKey(item))) {
                    // For example, names A, A, A become A, A copy, A copy copy.
                    item = (String)item + " copy";
                }
                rowArray.addObject(item);
            }
            _jdbcDrivers.put(rowArray.objectAtIndex(0), rowArray);
        }
        // Saved before reloading, because the reload reads the rows back from defaults.
        saveJDBCDriverListToUserDefaults();
        loadDriversFromDatabase();
        return _jdbcDriversArray;
    }

    // evolve old style drivers store to new style by adding an enabled flag
    public void evolveJDBCDrivers() {
        // Works in memory only: each stored row is copied and gets Integer 1 appended as its
        // enabled cell. saveJDBCDriverListToUserDefaults must run to persist the result.
        String key = null;
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        NSArray driverList = defaults.arrayForKey(Preferences.JDBC_DRIVER_ARRAY);
        Enumeration keys = null;
        NSMutableArray driverInfo = null;
        if (driverList != null) {
            _jdbcDrivers = new TreeMap();
            for (keys = driverList.objectEnumerator(); keys.hasMoreElements();) {
                key = (String)keys.nextElement();
                driverInfo = new NSMutableArray(defaults.arrayForKey(key));
                driverInfo.addObject(new Integer(1));
                _jdbcDrivers.put(key, driverInfo);
            }
        }
    }

    public String getCurrentDateWithFormat(String format) {
        return formatDateWithFormat(Calendar.getInstance().getTime(), format);
    }

    /**
     * Builds a new formatter on every call from SimpleDateFormat pattern letters. For example,
     * "yyyy-MM-dd" gives year, month and day joined by dashes. A bad pattern throws
     * IllegalArgumentException.
     */
    public String formatDateWithFormat(Date date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }
}
