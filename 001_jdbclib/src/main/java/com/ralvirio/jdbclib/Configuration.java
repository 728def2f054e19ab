/*
 * Holds one database connection's settings as public string fields and converts them among three
 * forms: a semicolon-separated string (toString and setValuesFromString), an NSArray kept in user
 * defaults (getConfigurationSettings and the array constructor), and a JDBC URL that getURL builds
 * from the prefix JDBCDriverManager maps to the driver key. Setters turn the NULL_STR placeholder
 * into an empty string, and getters turn an empty string back into NULL_STR, so the stored forms
 * never hold empty tokens. A null name is replaced by a label built from user, host, protocol and
 * driver, so those fields must already be set.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.util.StringTokenizer;

/** Holds the settings of a single database connection. Empty values are
 exposed as NULL_STR by the getters and turned back into "" by the setters. */

public class Configuration {
    
    /**
     * Written in place of an empty value; StringTokenizer skips empty tokens between semicolons,
     * so without it the seven tokens of toString would shift when read back.
     */
    public static final String NULL_STR = "[NULL String]";
    
    private boolean _modified = false;

    public String name = null;
    public String host = null;
    /**
     * Starts as an empty string while the other fields start as null, so getPassword still works
     * when the array constructor gets no password at index 6.
     */
    public String password = "";
    public String port = null;
    public String protocol = null;
    public String user = null;
    public String driver = null;
    public String queryLibraryTag = null;
    /**
     * Assigned only by setOracleSID, which the array constructor calls when the array has eight or
     * more elements; getURL does not read it.
     */
    public String oracleSID = null;
    
    public Configuration(String n, 
                         String h, 
                         String pswd, 
                         String p, 
                         String proto, 
                         String u,
                         String d){
    
        // setName runs last because, for a null name, it reads user, host, protocol and driver to
        // build a label.
        setHost(h);
        setPassword(pswd);
        setPort(p);
        setProtocol(proto);
        setUser(u);
        setDriver(d);
        setName(n);
            
    }// end of constructor method

    public Configuration(NSArray currentConnectionValues){
   
        setName
            ((String)currentConnectionValues.objectAtIndex(0));
        setHost 
            ((String)currentConnectionValues.objectAtIndex(1));
        setPort
            ((String)currentConnectionValues.objectAtIndex(2));
        setProtocol
            ((String)currentConnectionValues.objectAtIndex(3));
        setUser
            ((String)currentConnectionValues.objectAtIndex(4));
        setDriver
            ((String)currentConnectionValues.objectAtIndex(5));
        // Index 6 (password) and index 7 (Oracle SID) are optional; getConfigurationSettings
        // writes the password only when passwords are saved, and it never writes index 7.
        if (currentConnectionValues.count() >= 7)
            setPassword
                ((String)currentConnectionValues.objectAtIndex(6));
        if (currentConnectionValues.count() >= 8)
            setOracleSID
                ((String)currentConnectionValues.objectAtIndex(7));

    }

        
    public Configuration(String connectionValues){
   
        setValuesFromString(connectionValues);    
    
    }

    public void setModified(boolean b) {
        _modified = b;
    }
    
    public boolean hasBeenModified() {
        return _modified;
    }
    
    public String getName(){
        if (name.equals("")) return NULL_STR;
        else return name;
    }
    
    /**
     * Example: user scott, host db1, protocol orcl and driver Oracle give "scott@db1:orcl
     * (Oracle)"; with an empty protocol the result is "scott@db1 (Oracle)". A name equal to
     * NULL_STR becomes an empty name.
     */
    public void setName(String n){
    
        String connectionString = "";
        if (n == null) {
            connectionString = user + "@" + host;
            if (!protocol.equals(""))
                connectionString += ":" + protocol;
            connectionString += " ("+ driver + ")";

            name = connectionString;
        }
        else 
            if (n.equals(NULL_STR)) name = "";
            else name = n;
    }
    
    public String getHost(){
        if(host.equals("")) return NULL_STR;
        return host;
    }
    
    public void setHost(String h){
        if(h.equals(NULL_STR)) host = "";
        else host = h;
    }

    public String getPassword(){
        if (password.equals("")) return NULL_STR;
        return password;
    }
    
    public void setPassword(String pswd){
    
        if (pswd.equals(NULL_STR)) password = "";
        else password = pswd;
    }
    
    public String getPort(){
    
        if (port.equals("")) return NULL_STR;
        return port;
    }
    
    public void setPort(String pt){
        if (pt.equals(NULL_STR)) port = "";
        else port = pt;
    }
    
    public String getProtocol(){
    
        if (protocol.equals("")) return NULL_STR;
        return protocol;
    }
    
    public void setProtocol(String proto){
    
        if (proto.equals(NULL_STR)) 
            protocol = "";
        else 
            protocol = proto;
    }     
   

    public String getOracleSID(){
    
        if (oracleSID.equals(""))
            return NULL_STR;
        return oracleSID;
    }
    
    public void setOracleSID(String p){
        if (p.equals(NULL_STR))
            oracleSID = "";
        else
            oracleSID = p;
    }
    
    public String getUser(){
    
        if (user.equals("")) return NULL_STR;
        
        return user;
    }
    
    public void setUser(String u){
  
        if (u.equals(NULL_STR)) user = "";
        else user = u;
    }
    
    public String getDriver(){
    
        if (driver.equals("")) return NULL_STR;
        
        return driver;
    }
    
    public void setDriver(String dr){
        if(dr.equals(NULL_STR)) driver = "";
        else driver = dr;
    }

    /**
     * Reads seven tokens per pass in the order toString writes them: name, host, password, port,
     * protocol, user, driver. With more than one group the last group wins, and fewer than seven
     * remaining tokens make nextToken throw NoSuchElementException.
     */
    public void setValuesFromString(String connections){

        StringTokenizer st = new StringTokenizer(connections, ";");
        
        while(st.hasMoreTokens()){
            setName(st.nextToken());
            setHost(st.nextToken());
            setPassword(st.nextToken());
            setPort(st.nextToken());
            setProtocol(st.nextToken());
            setUser(st.nextToken());
            setDriver(st.nextToken());
        }// end of while block
    }// end of setValuesFromString method
    
    /** Constructs a proper URL based on the driver, host, port and protocol */
    public String getURL(){
   
        StringBuffer url = null;
        JDBCDriverManager sp = JDBCDriverManager.getInstance();    
        // Looks up the URL prefix stored under this driver key and drops one trailing colon, so
        // "jdbc:mysql:" becomes "jdbc:mysql" before a separator is added.
        String driverName = (String)(sp.getJDBCDrivers()).get(driver);
        if (driverName.endsWith(":")) 
            driverName = driverName.substring(0, driverName.length()-1); 
        
        if (driverName.startsWith("jdbc:oracle")) 
            url = buildOracleURL(driverName);
        else {
            url = new StringBuffer(driverName);
            if (driverName.startsWith("jdbc:fmpro") ||
                driverName.startsWith("jdbc:sybase") ||
                driverName.startsWith("jdbc:inetdae"))
                url.append(":");
            else
                url.append("://");
        
            url.append(host);
  
            // Fields are read directly rather than through getters, so an empty port or protocol
            // stays empty and is left out of the URL.
            if(!port.equals("")){
                url.append(":");
                url.append(port);
            }//end of if block
    
            if(!protocol.equals("") && !driverName.startsWith("jdbc:microsoft:sqlserver") && !driverName.startsWith("jdbc:sqlserver") && !driverName.startsWith("jdbc:inetdae")){
                url.append("/");
                url.append(protocol);
            }//end of if block
            else if (!protocol.equals("") && driverName.startsWith("jdbc:microsoft:sqlserver")) {
                url.append(";DatabaseName=");
                url.append(protocol);
                // Always assume selectMethod=cursor
                url.append(";SelectMethod=cursor");
            }
            else if (!protocol.equals("") && driverName.startsWith("jdbc:sqlserver")) {
                url.append(";databaseName=");
                url.append(protocol);
                // Always assume selectMethod=cursor
                url.append(";selectMethod=cursor");
            }
            else if (!protocol.equals("") && driverName.startsWith("jdbc:inetdae")) {
                url.append("?database=");
                url.append(protocol);
            }
        }
        return url.toString();
    }//end of getURL method

    private StringBuffer buildOracleURL(String driverName) {
        StringBuffer url = new StringBuffer(driverName);
        url.append(":@");
        url.append(host);
        if(!port.equals("")){
            url.append(":");
            url.append(port);
        }//end of if block
    
        if(!protocol.equals("")){
            url.append(":");
            url.append(protocol);
        }//end of if block
        return url;
    }
    
    /**
     * Same label as the automatic name in setName, without the driver suffix.
     */
    public String getWindowDisplayName(){ 

        String connectionString = "";
            connectionString = user + "@" + host;
            if(!protocol.equals(""))
            connectionString+= ":" + protocol;
    
        return connectionString;    
    }

/** Semicolon-separated form, as read back by setValuesFromString */
    public String toString(){
        // Getters substitute NULL_STR for empty fields, so every token is non-empty; the password
        // is always written as the third token, whatever the SGSavePasswords preference.
        StringBuffer result = new StringBuffer("");
        result.append(getName());
        result.append(";");
        result.append(getHost());
        result.append(";");
        result.append(getPassword());
        result.append(";");
        result.append(getPort());
        result.append(";");
        result.append(getProtocol());
        result.append(";");
        result.append(getUser());
        result.append(";");
        result.append(getDriver());

        return result.toString();
    }
    
    public NSArray getConfigurationSettings(){
        Object vals[];
        NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();
        // Array order here (name, host, port, protocol, user, driver, then password) differs from
        // the toString order and matches the indexes the array constructor reads. Values come from
        // getters, so empty fields are stored as NULL_STR.
        if (prefs.booleanForKey("SGSavePasswords")) {
            vals = new Object[7];
            vals[6] = (new String(getPassword()));
        }
        else vals = new Object [6];
        vals[0] = (new String(getName()));
        vals[1] = (new String(getHost()));
        vals[2] = (new String(getPort()));
        vals[3] = (new String(getProtocol()));
        vals[4] = (new String(getUser()));
        vals[5] = (new String(getDriver()));
        
        return (new NSArray(vals));
    }
    
    public String getQueryLibraryTag() {
        // Built once and cached in the field, so later setter calls leave the tag unchanged. An
        // empty protocol comes back from getProtocol as NULL_STR and takes the first branch: host
        // db1 and driver Oracle give "db1:(Oracle)", and with protocol orcl the tag is
        // "db1:orcl:(Oracle)".
        if (queryLibraryTag == null) {

            StringBuffer key = new StringBuffer();

            if (this.getProtocol().equals("") || this.getProtocol() == null || this.getProtocol().equals(Configuration.NULL_STR)) {
                key.append(this.getHost());
                key.append(":(");
                key.append(this.getDriver());
                key.append(")");
            } else {
                key.append(this.getHost());
                key.append(":");
                key.append(this.getProtocol());
                key.append(":(");
                key.append(this.getDriver());
                key.append(")");
            }
            queryLibraryTag = key.toString();
        }
        return queryLibraryTag;
    }
    
    public Configuration getCopy() {
        // Passes the raw fields, so empty values stay empty; oracleSID, queryLibraryTag and the
        // modified flag are not passed and start at their defaults in the copy.
        return new Configuration(name, host, password, port, protocol, user, driver);       
    }
    
    public boolean equals(Object o) {
        // Compares host, port, protocol, user and driver only; name, password and Oracle SID do
        // not affect equality.
        Configuration c = (Configuration)o;
        
       if (host.equals(c.host) && port.equals(c.port) && protocol.equals(c.protocol) && user.equals(c.user) && driver.equals(c.driver))
          return true;
       else 
            return false;            
    }
    
}
