/*
 * Defines the string keys for the application's settings, plus a few bracketed tags and a
 * notification name, behind a lazily created shared instance. JDBCDriverManager reads and writes
 * the driver list under JDBC_DRIVER_ARRAY. The instance fields hold per-instance state that starts
 * false, zero or null.
 */
package com.ralvirio.jdbclib;

import java.util.ArrayList;

public class Preferences{

    static Preferences _instance;
    /**
     * Package-private key for the ordered list of driver names in defaults; each listed name is in
     * turn the key for that driver's row.
     */
    static final String JDBC_DRIVER_ARRAY = "JDBCDrivers";
    static final String STATEMENT_SETTINGS = "SGStatementSettings";
    
    /**
     * Public so code in other packages uses the same key strings; changing a value means settings
     * stored under the old string are no longer found.
     */
    public static final String EDITOR_FONT_NAME = "SGEditor.Font.Name";
    public static final String EDITOR_FONT_SIZE = "SGEditor.Font.Size";
    public static final String AUTO_COMMIT = "SGAutocommit";
    public static final String PROMPT_FOR_LOGIN = "SGPromptForLogin";
    public static final String PROMPT_FOR_COMMIT = "SGPromptForCommit";
    public static final String SAVE_PASSWORDS = "SGSavePasswords";
    public static final String OPEN_NEW_EDITOR = "SGOpenNewEditor";
    public static final String MAX_ROWS = "SGMaxRows";
    public static final String FETCH_SIZE = "SGFetchSize";
    public static final String TIMEOUT = "SGTimeout";
    public static final String LOGIN_TIMEOUT = "SGLoginTimeout";
    public static final String MAX_ROWS_ENABLED = "SGMaxRowsEnabled";
    public static final String FETCH_SIZE_ENABLED = "SGFetchSizeEnabled";
    public static final String TIMEOUT_ENABLED = "SGTimeoutEnabled";
    public static final String LOGIN_TIMEOUT_ENABLED = "SGLoginTimeoutEnabled";
    public static final String SCHEMA_FILTER_ENABLED = "SGSchemaFilterEnabled";
    public static final String SCHEMA_TABLE_EDITABLE = "SGSchemaTableEditable";
    public static final String SIMPLE_STATEMENTS = "SGSimpleStatements";
    public static final String OPEN_BROWSER = "SGOpenNewBrowser";    
    public static final String OPEN_LIBRARY = "SGOpenLibrary";
    public static final String OPEN_LOG = "SGOpenLog";
    public static final String OPEN_INFO = "SGOpenInfo";
    public static final String OPEN_TOOLBAR = "SGOpenToolbar";
    public static final String EVOLVED = "SGEvolved";
    public static final String CLOB_SIZE = "SGCLOBSize";
    public static final String NULL_DISPLAY = "SGNullDisplay";
    public static final String WORKING_ONLINE = "SGWorkingOnline";
    public static final String CHECK_FOR_UPDATE = "SGCheckForUpdate";
    public static final String APP_VERSION = "SGServerAppVersion";
    public static final String SELECTED_CONFIG = "SGSelectedConfiguration";
    public static final String SYNTAX_COLORING_ENABLED = "SGSyntaxColoringEnabled";
    public static final String KEYWORDS_COLOR = "SGKeywordsColor";
    public static final String COMMENTS_COLOR = "SGCommentsColor";
    public static final String STRINGS_COLOR = "SGStringsColor";
    public static final String STRING_LITERALS_COLOR = "SGStringLiteralsColor";
    public static final String JAVA_HEAP_SIZE = "SGJavaHeapSize";
    public static final String ONLY_LOAD_APP_SUPPORT = "SGOnlyLoadFromAppSupport";
    public static final String USE_BATCH_IMPORT = "SGUseBatchImport";
    public static final String BATCH_IMPORT_SIZE = "SGBatchImportSize";
    public static final String ACTIVE_DATE_FORMAT = "SGActiveDateFormat";
    public static final String CUSTOM_CONNECTION_SETTINGS = "SGCustomConnectionSettings";
    public static final String IMPORT_DATE_FORMAT = "SGImportDateFormat";
    
    /**
     * Their text matches the Name, Base Class and URL column titles of JDBCDriverManager, wrapped
     * in angle brackets.
     */
    public static final String NAME_TAG = "<Name>";
    public static final String BASE_CLASS_TAG = "<Base Class>";
    public static final String URL_TAG = "<URL>";
    
    public static final Integer ENABLED_VALUE = new Integer(0);

    /**
     * Name string for a preferences-changed notification; whoever posts it and whoever observes it
     * must use this same value.
     */
    public static final String PreferencesDidChangeNotification = "PreferencesDidChange";
    private static final String LOGIN_COLUMN_HEADER = "Login";
    private static final String CONFIGS_KEY = "LoginArray";

    private boolean _loginDeleted = false;
    private boolean _fontChanged = false;
    private boolean _textFieldsEdited = false;
    private boolean _commitInProgress = false;
    private boolean _jdbcDriversChanged = false;

    private String _editorFontName;
    private float _editorFontSize;
    private ArrayList _loginArray;
    
    
    /**
     * Protected, so code outside this package and its subclasses has to go through getInstance.
     */
    protected Preferences() {

    }

    /**
     * Creates the instance on the first call and returns that same one afterwards. Unlike
     * JDBCDriverManager, the constructor does not set _instance, so an instance built directly
     * never replaces the shared one.
     */
    public static Preferences getInstance() {
        if (_instance == null) {
            _instance = new Preferences();
        }
        return _instance;
    }

}
