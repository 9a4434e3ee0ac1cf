package GalsaLia;

/**
 * Supplies connection property metadata through PropertyProvider. The whole table is one flat
 * String array in fixed-width records, not one object per property. Any code that reads it has to
 * step through it by record width.
 */
class ODataConnectionProperties4 implements PropertyProvider {

    /**
     * Shared instance for callers. The metadata cache is a per-instance field, so each separately
     * constructed instance builds and holds its own copy of the table.
     */
    public static ODataConnectionProperties4 INSTANCE = new ODataConnectionProperties4();

    /**
     * Stays null until the first getProperties call, then holds the table for the life of
     * this instance. The null check below treats null as "not built yet", so this field must never
     * be set back to null while callers hold the old array.
     */
    private volatile String[] properties;

    // Flat table of connection property metadata, built on first use: each property takes 19 consecutive
    // entries, starting with its name, display name, type, default value, allowed values and description.
    @Override
    public String[] getProperties() {
        // Later calls return the same array reference, so every caller shares one array. A caller
        // that writes into it changes the metadata every other caller sees, and nothing below
        // rebuilds it.
        if (properties != null) {
            // Returns the cached table as is, without copying or checking it.
            return properties;
        }

        properties = new String[] {
            /**
             * The authentication secret used to request and obtain the OAuth Access Token.
             */
            "AuthKey", "Auth Key", "String", "", "", "The authentication secret used to request and obtain the OAuth Access Token.", "false", "OAuth", "true", "SENSITIVE", "33", "10", "OAuthVersion=1.0", "", "OAUTHFIELD", "AuthKey", "", "", "",

            /**
             * The scheme used for authentication. Accepted entries are NTLM, BASIC, DIGEST, NONE, NEGOTIATE, or SHAREPOINTONLINE.
             */
            "AuthScheme", "Auth Scheme", "String", "None", "Negotiate,None,NTLM,AzureAD,OAuth,Basic,SharePointOnline,Digest", "The scheme used for authentication. Accepted entries are NTLM, BASIC, DIGEST, NONE, NEGOTIATE, or SHAREPOINTONLINE.", "true", "Authentication", "true", "", "4", "1", "", "", "", "AuthScheme", "RequiredBasic", "", "",

            /**
             * The authentication token used to request and obtain the OAuth Access Token.
             */
            "AuthToken", "Auth Token", "String", "", "", "The authentication token used to request and obtain the OAuth Access Token.", "false", "OAuth", "true", "SENSITIVE", "32", "10", "OAuthVersion=1.0", "", "OAUTHFIELD", "AuthToken", "", "", "",

            /**
             * Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .
             */
            "AutoCache", "Auto Cache", "boolean", "false", "", "Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .", "false", "Caching", "true", "", "1", "40", "", "", "", "AutoCache", "", "", "",

            /**
             * The Azure Active Directory tenant to authenticate against (only used with Azure AD OAuth).
             */
            "AzureADTenant", "Azure AD Tenant", "String", "", "", "The Azure Active Directory tenant to authenticate against (only used with Azure AD OAuth).", "false", "Azure Authentication", "true", "", "20", "4", "", "", "", "AzureADTenant", "", "", "",

            /**
             * The Azure Active resource to authenticate to (used during Azure OAuth exchange).
             */
            "AzureResource", "Azure Resource", "String", "", "", "The Azure Active resource to authenticate to (used during Azure OAuth exchange).", "true", "Azure Authentication", "true", "", "25", "4", "", "", "", "AzureResource", "", "", "",

            /**
             * The Microsoft Online tenant being used to access data. If not specified, your default tenant is used.
             */
            "AzureTenant", "Azure Tenant", "String", "", "", "The Microsoft Online tenant being used to access data. If not specified, your default tenant is used.", "false", "Azure Authentication", "true", "", "20", "4", "AuthScheme=AzureAD,AzureServicePrincipal,AzureServicePrincipalCert,AzurePassword", "", "", "AzureTenant", "RequiredBasic", "", "",

            /**
             * The maximum size of each batch operation to submit.
             */
            "BatchSize", "Batch Size", "int", "0", "", "The maximum size of each batch operation to submit.", "false", "", "true", "", "", "99", "", "", "", "BatchSize", "", "", "",

            /**
             * This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.
             */
            "BrowsableSchemas", "Browsable Schemas", "String", "", "", "This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.", "false", "Schema", "true", "", "2", "35", "", "", "", "BrowsableSchemas", "", "", "",

            /**
             * The connection string for the cache database. This property is always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.
             */
            "CacheConnection", "Cache Connection", "String", "", "", "The connection string for the cache database. This property is always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.", "false", "Caching", "true", "", "5", "40", "", "", "", "CacheConnection", "", "", "",

            /**
             * The database driver used to cache data.
             */
            "CacheDriver", "Cache Driver", "String", "", "", "The database driver used to cache data.", "false", "Caching", "true", "", "3", "40", "", "", "", "CacheDriver", "", "", "",

            /**
             * Specifies the path to the cache when caching to a file.
             */
            "CacheLocation", "Cache Location", "String", "%APPDATA%\\Acmesoft\\OData Data Provider", "", "Specifies the path to the cache when caching to a file.", "false", "Caching", "true", "", "10", "40", "", "", "FOLDERSELECTOR", "CacheLocation", "", "", "",

            /**
             * This property determines whether or not to cache the table metadata to a file store.
             */
            "CacheMetadata", "Cache Metadata", "boolean", "false", "", "This property determines whether or not to cache the table metadata to a file store.", "false", "Caching", "true", "", "20", "40", "", "", "", "CacheMetadata", "", "", "",

            /**
             * The tolerance for stale data in the cache specified in seconds when using AutoCache .
             */
            "CacheTolerance", "Cache Tolerance", "int", "600", "", "The tolerance for stale data in the cache specified in seconds when using AutoCache .", "false", "Caching", "true", "", "15", "40", "", "", "", "CacheTolerance", "", "", "",

            /**
             * The OAuth callback URL to return to when authenticating. This value must match the callback URL you specify in your app settings.
             */
            "CallbackURL", "Callback URL", "String", "", "", "The OAuth callback URL to return to when authenticating. This value must match the callback URL you specify in your app settings.", "false", "OAuth", "true", "", "15", "10", "AuthScheme=OAuth,OAuth2,AzureAD", "", "", "CallbackURL", "", "", "",

            /**
             * The maximum lifetime of a connection in seconds. Once the time has elapsed, the connection object is disposed.
             */
            "ConnectionLifeTime", "Connection Life Time", "int", "0", "", "The maximum lifetime of a connection in seconds. Once the time has elapsed, the connection object is disposed.", "false", "", "true", "", "", "99", "", "", "", "ConnectionLifeTime", "", "", "",

            /**
             * This property specifies whether to connect to the OData when the connection is opened.
             */
            "ConnectOnOpen", "Connect On Open", "boolean", "false", "", "This property specifies whether to connect to the OData when the connection is opened.", "false", "", "true", "", "", "99", "", "", "", "ConnectOnOpen", "", "", "",

            /**
             * Whether or not to continue after encountering an error on a batch request.
             */
            "ContinueOnError", "Continue On Error", "boolean", "true", "", "Whether or not to continue after encountering an error on a batch request.", "false", "", "true", "", "", "99", "", "", "", "ContinueOnError", "", "", "",

            /**
             * Allows cookies to be manually specified in name=value pairs separated by a semicolon.
             */
            "Cookies", "Cookies", "String", "", "", "Allows cookies to be manually specified in name=value pairs separated by a semicolon.", "false", "", "true", "", "", "99", "", "", "", "Cookies", "", "", "",

            /**
             * Other headers as determined by the user (optional).
             */
            "CustomHeaders", "Custom Headers", "String", "", "", "Other headers as determined by the user (optional).", "false", "", "true", "", "", "99", "", "", "MULTILINE", "CustomHeaders", "", "", "",

            /**
             * The custom query string to be included in the request.
             */
            "CustomUrlParams", "Custom Url Params", "String", "", "", "The custom query string to be included in the request.", "false", "", "true", "", "", "99", "", "", "", "CustomUrlParams", "", "", "",

            /**
             * The data format to retrieve data in. Select either ATOM or JSON.
             */
            "DataFormat", "Data Format", "String", "AUTO", "AUTO,ATOM,JSON", "The data format to retrieve data in. Select either ATOM or JSON.", "false", "", "true", "", "", "99", "", "", "", "DataFormat", "", "", "",

            /**
             * Whether or  not the ADO.NET Provider for OData should use atomic batch operations.
             */
            "EnableAtomicBatchOperations", "Enable Atomic Batch Operations", "boolean", "true", "", "Whether or  not the Acmesoft ADO.NET Provider for OData should use atomic batch operations.", "false", "", "true", "", "", "99", "", "", "", "EnableAtomicBatchOperations", "", "", "",

            /**
             * Indicates whether the asterisk should be expanded in the $select query parameter.
             */
            "ExpandAsterisk", "Expand Asterisk", "boolean", "false", "", "Indicates whether the asterisk should be expanded in the $select query parameter.", "false", "", "true", "", "", "99", "", "", "", "ExpandAsterisk", "", "", "",

            /**
             * URL to the OData entity set. For example, http://MySite/MyOrganization/EntitySet.
             */
            "FeedURL", "Feed URL", "String", "", "", "URL to the OData entity set. For example, http://MySite/MyOrganization/EntitySet.", "false", "Authentication", "true", "", "10", "1", "", "", "", "FeedURL", "", "", "",

            /**
             * A password used to authenticate to a proxy-based firewall.
             */
            "FirewallPassword", "Firewall Password", "String", "", "", "A password used to authenticate to a proxy-based firewall.", "false", "Firewall", "true", "PASSWORD", "5", "25", "", "", "", "FirewallPassword", "", "", "",

            /**
             * The TCP port for a proxy-based firewall.
             */
            "FirewallPort", "Firewall Port", "int", "0", "", "The TCP port for a proxy-based firewall.", "false", "Firewall", "true", "", "3", "25", "", "", "", "FirewallPort", "", "", "",

            /**
             * The name or IP address of a proxy-based firewall.
             */
            "FirewallServer", "Firewall Server", "String", "", "", "The name or IP address of a proxy-based firewall.", "false", "Firewall", "true", "", "2", "25", "", "", "", "FirewallServer", "", "", "",

            /**
             * The protocol used by a proxy-based firewall.
             */
            "FirewallType", "Firewall Type", "String", "NONE", "NONE,TUNNEL,SOCKS4,SOCKS5", "The protocol used by a proxy-based firewall.", "false", "Firewall", "true", "", "1", "25", "", "", "", "FirewallType", "", "", "",

            /**
             * The user name to use to authenticate with a proxy-based firewall.
             */
            "FirewallUser", "Firewall User", "String", "", "", "The user name to use to authenticate with a proxy-based firewall.", "false", "Firewall", "true", "", "4", "25", "", "", "", "FirewallUser", "", "", "",

            /**
             * Indicates if navigation parent columns should be included on navigation views.
             */
            "IncludeNavigationParentColumns", "Include Navigation Parent Columns", "boolean", "true", "", "Indicates if navigation parent columns should be included on navigation views.", "false", "", "true", "", "", "99", "", "", "", "IncludeNavigationParentColumns", "", "", "",

            /**
             * Adds a input only ParentReference column for bulk INSERTs to properly associate children during a deep insert with the same parent.
             */
            "IncludeReferenceColumn", "Include Reference Column", "boolean", "false", "", "Adds a input only ParentReference column for bulk INSERTs to properly associate children during a deep insert with the same parent.", "false", "", "true", "", "", "99", "", "", "", "IncludeReferenceColumn", "", "", "",

            /**
             * Set this property to initiate the process to obtain or refresh the OAuth access token when you connect.
             */
            "InitiateOAuth", "Initiate OAuth", "String", "GETANDREFRESH", "OFF,GETANDREFRESH,REFRESH", "Set this property to initiate the process to obtain or refresh the OAuth access token when you connect.", "false", "OAuth", "true", "", "1", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "InitiateOAuth", "", "", "",

            /**
             * The Kerberos Key Distribution Center (KDC) service used to authenticate the user.
             */
            "KerberosKDC", "Kerberos KDC", "String", "", "", "The Kerberos Key Distribution Center (KDC) service used to authenticate the user.", "false", "Kerberos", "true", "", "5", "15", "AuthScheme=Kerberos", "", "", "KerberosKDC", "RequiredBasic", "", "",

            /**
             * The Keytab file containing your pairs of Kerberos principals and encrypted keys.
             */
            "KerberosKeytabFile", "Kerberos Keytab File", "String", "", "", "The Keytab file containing your pairs of Kerberos principals and encrypted keys.", "false", "Kerberos", "true", "", "20", "15", "AuthScheme=Kerberos", "", "", "KerberosKeytabFile", "UnrequiredBasic", "", "",

            /**
             * The Kerberos Realm used to authenticate the user.
             */
            "KerberosRealm", "Kerberos Realm", "String", "", "", "The Kerberos Realm used to authenticate the user.", "false", "Kerberos", "true", "", "10", "15", "AuthScheme=Kerberos", "", "", "KerberosRealm", "RequiredBasic", "", "",

            /**
             * The Kerberos KDC of the service.
             */
            "KerberosServiceKDC", "Kerberos Service KDC", "String", "", "", "The Kerberos KDC of the service.", "false", "Kerberos", "true", "", "30", "15", "AuthScheme=Kerberos", "", "", "KerberosServiceKDC", "", "", "",

            /**
             * The Kerberos realm of the service.
             */
            "KerberosServiceRealm", "Kerberos Service Realm", "String", "", "", "The Kerberos realm of the service.", "false", "Kerberos", "true", "", "25", "15", "AuthScheme=Kerberos", "", "", "KerberosServiceRealm", "", "", "",

            /**
             * The service principal name (SPN) for the Kerberos Domain Controller.
             */
            "KerberosSPN", "Kerberos SPN", "String", "", "", "The service principal name (SPN) for the Kerberos Domain Controller.", "false", "Kerberos", "true", "", "15", "15", "AuthScheme=Kerberos", "", "", "KerberosSPN", "RequiredBasic", "", "",

            "KerberosTicketCache", "Kerberos Ticket Cache", "String", "", "", "The full file path to an MIT Kerberos credential cache file.", "false", "Kerberos", "true", "", "35", "15", "AuthScheme=Kerberos", "", "", "KerberosTicketCache", "UnrequiredBasic", "", "",

            /**
             * A path to the directory that contains the schema files defining tables, views, and stored procedures.
             */
            "Location", "Location", "String", "%APPDATA%\\Acmesoft\\OData Data Provider\\Schema", "", "A path to the directory that contains the schema files defining tables, views, and stored procedures.", "false", "Schema", "true", "", "1", "35", "", "", "DEFAULT FOLDERSELECTOR", "Location", "", "", "",

            /**
             * A filepath which designates the name and location of the log file.
             */
            "Logfile", "Logfile", "String", "", "", "A filepath which designates the name and location of the log file.", "false", "Logging", "true", "", "1", "30", "", "", "FILESELECTOR", "Logfile", "", "", "",

            /**
             * Core modules to be included in the log file.
             */
            "LogModules", "Log Modules", "String", "", "", "Core modules to be included in the log file.", "false", "Logging", "true", "", "6", "30", "", "", "", "LogModules", "", "", "",

            /**
             * The maximum number of characters for the $filter query parameter.
             */
            "MaxFilterLength", "Max Filter Length", "int", "-1", "", "The maximum number of characters for the $filter query parameter.", "false", "", "true", "", "", "99", "", "", "", "MaxFilterLength", "", "", "",

            /**
             * A string specifying the maximum file count of log files.
             */
            "MaxLogFileCount", "Max Log File Count", "int", "-1", "", "A string specifying the maximum file count of log files.", "false", "Logging", "true", "", "11", "30", "", "", "", "MaxLogFileCount", "", "", "",

            /**
             * A string specifying the maximum size in bytes for a log file (for example, 10 MB).
             */
            "MaxLogFileSize", "Max Log File Size", "String", "100MB", "", "A string specifying the maximum size in bytes for a log file (for example, 10 MB).", "false", "Logging", "true", "", "10", "30", "", "", "", "MaxLogFileSize", "", "", "",

            /**
             * Limits the number of rows returned when no aggregation or GROUP BY is used in the query. This takes precedence over LIMIT clauses.
             */
            "MaxRows", "Max Rows", "int", "-1", "", "Limits the number of rows returned when no aggregation or GROUP BY is used in the query. This takes precedence over LIMIT clauses.", "false", "", "true", "", "", "99", "", "", "", "MaxRows", "", "", "",

            /**
             * The maximum number of characters for the $Select query parameter.
             */
            "MaxSelectLength", "Max Select Length", "int", "1000", "", "The maximum number of characters for the $Select query parameter.", "false", "", "true", "", "", "99", "", "", "", "MaxSelectLength", "", "", "",

            /**
             * A boolean indicating navigation properties should be promoted to full views.
             */
            "NavigationPropertiesAsViews", "Navigation Properties As Views", "boolean", "true", "", "A boolean indicating navigation properties should be promoted to full views.", "false", "", "true", "", "", "99", "", "", "", "NavigationPropertiesAsViews", "", "", "",

            /**
             * The access token for connecting using OAuth.
             */
            "OAuthAccessToken", "OAuth Access Token", "String", "", "", "The access token for connecting using OAuth.", "false", "OAuth", "true", "SENSITIVE", "5", "10", "InitiateOAuth=REFRESH,OFF", "true", "OAUTHREQ UNREQUIREDJITTERBIT", "OAuthAccessToken", "", "", "false",

            /**
             * The OAuth access token secret for connecting using OAuth.
             */
            "OAuthAccessTokenSecret", "OAuth Access Token Secret", "String", "", "", "The OAuth access token secret for connecting using OAuth.", "false", "OAuth", "true", "SENSITIVE", "6", "10", "InitiateOAuth=REFRESH,OFF", "true", "OAUTHREQ UNREQUIREDJITTERBIT", "OAuthAccessTokenSecret", "", "", "",

            /**
             * The URL to retrieve the OAuth access token from.
             */
            "OAuthAccessTokenURL", "OAuth Access Token URL", "String", "", "", "The URL to retrieve the OAuth access token from.", "false", "OAuth", "true", "", "26", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthAccessTokenURL", "UnrequiredBasic", "", "",

            /**
             * The authorization URL for the OAuth service.
             */
            "OAuthAuthorizationURL", "OAuth Authorization URL", "String", "", "", "The authorization URL for the OAuth service.", "false", "OAuth", "true", "", "25", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthAuthorizationURL", "UnrequiredBasic", "", "",

            /**
             * The client Id assigned when you register your application with an OAuth authorization server.
             */
            "OAuthClientId", "OAuth Client Id", "String", "", "", "The client Id assigned when you register your application with an OAuth authorization server.", "false", "OAuth", "true", "", "3", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal,AzureServicePrincipalCert", "", "OAUTHFIELD UNREQUIREDJITTERBIT", "OAuthClientId", "RequiredBasic", "", "",

            /**
             * The client secret assigned when you register your application with an OAuth authorization server.
             */
            "OAuthClientSecret", "OAuth Client Secret", "String", "", "", "The client secret assigned when you register your application with an OAuth authorization server.", "false", "OAuth", "true", "SENSITIVE", "4", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "", "OAUTHFIELD UNREQUIREDJITTERBIT", "OAuthClientSecret", "RequiredBasic", "", "",

            /**
             * The lifetime in seconds of the OAuth AccessToken.
             */
            "OAuthExpiresIn", "OAuth Expires In", "String", "", "", "The lifetime in seconds of the OAuth AccessToken.", "false", "OAuth", "true", "", "37", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "true", "UNREQUIREDJITTERBIT", "OAuthExpiresIn", "", "", "false",

            /**
             * The grant type for the OAuth flow.
             */
            "OAuthGrantType", "OAuth Grant Type", "String", "CODE", "CODE,CLIENT,PASSWORD", "The grant type for the OAuth flow.", "false", "OAuth", "true", "", "20", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthGrantType", "", "", "",

            /**
             * Whether to include the callback URL in an access token request.
             */
            "OAuthIncludeCallbackURL", "OAuth Include Callback URL", "boolean", "true", "", "Whether to include the callback URL in an access token request.", "false", "OAuth", "true", "", "24", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthIncludeCallbackURL", "", "", "",

            /**
             * A comma-separated list of other parameters to submit in the request for the OAuth access token in the format paramname=value.
             */
            "OAuthParams", "OAuth Params", "String", "", "", "A comma-separated list of other parameters to submit in the request for the OAuth access token in the format paramname=value.", "false", "OAuth", "true", "", "35", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthParams", "", "", "",

            /**
             * How to pass Client Id and Secret with OAuthGrantType is set to Password.
             */
            "OAuthPasswordGrantMode", "OAuth Password Grant Mode", "String", "Post", "Post,Basic", "How to pass Client Id and Secret with OAuthGrantType is set to Password.", "false", "OAuth", "true", "", "21", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthPasswordGrantMode", "", "", "",

            /**
             * The OAuth refresh token for the corresponding OAuth access token.
             */
            "OAuthRefreshToken", "OAuth Refresh Token", "String", "", "", "The OAuth refresh token for the corresponding OAuth access token.", "false", "OAuth", "true", "SENSITIVE", "36", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "true", "UNREQUIREDJITTERBIT", "OAuthRefreshToken", "", "", "false",

            /**
             * The URL to refresh the OAuth token from.
             */
            "OAuthRefreshTokenURL", "OAuth Refresh Token URL", "String", "", "", "The URL to refresh the OAuth token from.", "false", "OAuth", "true", "", "27", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthRefreshTokenURL", "UnrequiredBasic", "", "",

            /**
             * The URL the service provides to retrieve request tokens from. This is required in OAuth 1.0.
             */
            "OAuthRequestTokenURL", "OAuth Request Token URL", "String", "", "", "The URL the service provides to retrieve request tokens from. This is required in OAuth 1.0.", "false", "OAuth", "true", "", "28", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthRequestTokenURL", "", "", "",

            /**
             * The location of the settings file where OAuth values are saved when InitiateOAuth is set to GETANDREFRESH or REFRESH . Alternatively, you can hold this location in memory by specifying a value starting with 'memory://'.
             */
            "OAuthSettingsLocation", "OAuth Settings Location", "String", "%APPDATA%\\Acmesoft\\OData Data Provider\\OAuthSettings.txt", "", "The location of the settings file where OAuth values are saved when InitiateOAuth is set to GETANDREFRESH or REFRESH . Alternatively, you can hold this location in memory by specifying a value starting with 'memory://'.", "false", "OAuth", "true", "", "10", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "FILESELECTOR", "OAuthSettingsLocation", "", "", "",

            /**
             * The Unix epoch timestamp in milliseconds when the current Access Token was created.
             */
            "OAuthTokenTimestamp", "OAuth Token Timestamp", "String", "", "", "The Unix epoch timestamp in milliseconds when the current Access Token was created.", "false", "OAuth", "true", "", "40", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "true", "UNREQUIREDJITTERBIT", "OAuthTokenTimestamp", "", "", "",

            /**
             * The verifier code returned from the OAuth authorization URL.
             */
            "OAuthVerifier", "OAuth Verifier", "String", "", "", "The verifier code returned from the OAuth authorization URL.", "false", "OAuth", "true", "SENSITIVE", "30", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthVerifier", "", "", "false",

            /**
             * The version of OAuth being used.
             */
            "OAuthVersion", "OAuth Version", "String", "2.0", "1.0,2.0", "The version of OAuth being used.", "false", "OAuth", "true", "", "2", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT", "", "", "OAuthVersion", "", "", "",

            /**
             * The version of OData to use. By default the provider will attempt to autodetect the version.
             */
            "ODataVersion", "OData Version", "String", "AUTO", "AUTO,2.0,3.0,4.0", "The version of OData to use. By default the provider will attempt to autodetect the version.", "false", "", "true", "", "", "99", "", "", "", "ODataVersion", "", "", "",

            /**
             * Use offline mode to get the data from the cache instead of the live source.
             */
            "Offline", "Offline", "boolean", "false", "", "Use offline mode to get the data from the cache instead of the live source.", "false", "Caching", "true", "", "16", "40", "", "", "", "Offline", "", "", "",

            /**
             * These hidden properties are used only in specific use cases.
             */
            "Other", "Other", "String", "", "", "These hidden properties are used only in specific use cases.", "false", "", "true", "", "", "99", "", "", "", "Other", "", "", "",

            /**
             * The maximum number of results to return per page from OData.
             */
            "Pagesize", "Pagesize", "int", "1000", "", "The maximum number of results to return per page from OData.", "false", "", "true", "", "", "", "", "", "", "Pagesize", "", "", "",

            /**
             * The password used to authenticate the user.
             */
            "Password", "Password", "String", "", "", "The password used to authenticate the user.", "true", "Authentication", "true", "PASSWORD", "6", "1", "AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight", "", "", "Password", "RequiredBasic", "", "true",

            /**
             * The allowed idle time for a connection before it is closed.
             */
            "PoolIdleTimeout", "Pool Idle Timeout", "int", "60", "", "The allowed idle time for a connection before it is closed.", "false", "", "true", "", "", "99", "", "", "", "PoolIdleTimeout", "", "", "",

            /**
             * The maximum connections in the pool.
             */
            "PoolMaxSize", "Pool Max Size", "int", "100", "", "The maximum connections in the pool.", "false", "", "true", "", "", "99", "", "", "", "PoolMaxSize", "", "", "",

            /**
             * The minimum number of connections in the pool.
             */
            "PoolMinSize", "Pool Min Size", "int", "1", "", "The minimum number of connections in the pool.", "false", "", "true", "", "", "99", "", "", "", "PoolMinSize", "", "", "",

            /**
             * The max seconds to wait for an available connection.
             */
            "PoolWaitTime", "Pool Wait Time", "int", "60", "", "The max seconds to wait for an available connection.", "false", "", "true", "", "", "99", "", "", "", "PoolWaitTime", "", "", "",

            /**
             * The authentication type to use to authenticate to the ProxyServer proxy.
             */
            "ProxyAuthScheme", "Proxy Auth Scheme", "String", "BASIC", "BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY", "The authentication type to use to authenticate to the ProxyServer proxy.", "false", "Proxy", "true", "", "4", "26", "", "", "", "ProxyAuthScheme", "", "", "",

            /**
             * This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.
             */
            "ProxyAutoDetect", "Proxy Auto Detect", "boolean", "False", "", "This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.", "false", "Proxy", "true", "", "1", "26", "", "", "", "ProxyAutoDetect", "", "", "",

            /**
             * A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .
             */
            "ProxyExceptions", "Proxy Exceptions", "String", "", "", "A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .", "false", "Proxy", "true", "", "10", "26", "", "", "", "ProxyExceptions", "", "", "",

            /**
             * A password to be used to authenticate to the ProxyServer proxy.
             */
            "ProxyPassword", "Proxy Password", "String", "", "", "A password to be used to authenticate to the ProxyServer proxy.", "false", "Proxy", "true", "PASSWORD", "6", "26", "", "", "", "ProxyPassword", "", "", "",

            /**
             * The TCP port the ProxyServer proxy is running on.
             */
            "ProxyPort", "Proxy Port", "int", "80", "", "The TCP port the ProxyServer proxy is running on.", "false", "Proxy", "true", "", "3", "26", "", "", "", "ProxyPort", "", "", "",

            /**
             * The hostname or IP address of a proxy to route HTTP traffic through.
             */
            "ProxyServer", "Proxy Server", "String", "", "", "The hostname or IP address of a proxy to route HTTP traffic through.", "false", "Proxy", "true", "", "2", "26", "", "", "", "ProxyServer", "", "", "",

            /**
             * The SSL type to use when connecting to the ProxyServer proxy.
             */
            "ProxySSLType", "Proxy SSL Type", "String", "AUTO", "AUTO,ALWAYS,NEVER,TUNNEL", "The SSL type to use when connecting to the ProxyServer proxy.", "false", "Proxy", "true", "", "7", "26", "", "", "", "ProxySSLType", "", "", "",

            /**
             * A user name to be used to authenticate to the ProxyServer proxy.
             */
            "ProxyUser", "Proxy User", "String", "", "", "A user name to be used to authenticate to the ProxyServer proxy.", "false", "Proxy", "true", "", "5", "26", "", "", "", "ProxyUser", "", "", "",

            /**
             * This property indicates whether or not to include pseudo columns as columns to the table.
             */
            "PseudoColumns", "Pseudo Columns", "String", "", "", "This property indicates whether or not to include pseudo columns as columns to the table.", "false", "", "true", "", "", "99", "", "", "", "PseudoColumns", "", "", "",

            /**
             * You can use this property to enforce read-only access to OData from the provider.
             */
            "Readonly", "Readonly", "boolean", "false", "", "You can use this property to enforce read-only access to OData from the provider.", "false", "", "true", "", "", "99", "", "", "", "Readonly", "", "", "",

            /**
             * The runtime key used for licensing.
             */
            "RTK", "RTK", "String", "", "", "The runtime key used for licensing.", "false", "", "true", "", "", "99", "", "", "", "RTK", "", "", "",

            /**
             * The timezone by which the server's Edm.DateTime values are represented. The value of this property will affect how Edm.DateTime filters and results are converted between the server and the client machine.
             */
            "ServerTimeZone", "Server Time Zone", "String", "", "", "The timezone by which the server's Edm.DateTime values are represented. The value of this property will affect how Edm.DateTime filters and results are converted between the server and the client machine.", "false", "", "true", "", "", "99", "", "", "", "ServerTimeZone", "", "", "",

            /**
             * The domain of the user when using single sign-on (SSO).
             */
            "SharePointSSODomain", "Share Point SSO Domain", "String", "", "", "The domain of the user when using single sign-on (SSO).", "false", "SSO", "true", "", "9", "5", "AuthScheme=SHAREPOINTONLINE", "", "", "SharePointSSODomain", "", "", "",

            /**
             * Whether or not to use single sign-on (SSO) to authenticate to SharePoint Online.
             */
            "SharePointUseSSO", "Share Point Use SSO", "boolean", "false", "", "Whether or not to use single sign-on (SSO) to authenticate to SharePoint Online.", "false", "Authentication", "true", "", "11", "1", "AuthScheme=SHAREPOINTONLINE", "", "", "SharePointUseSSO", "", "", "",

            /**
             * The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).
             */
            "SSLClientCert", "SSL Client Cert", "String", "", "", "The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).", "false", "SSL", "true", "SENSITIVE", "1", "20", "", "", "MULTILINE", "SSLClientCert", "", "", "",

            /**
             * The password for the TLS/SSL client certificate.
             */
            "SSLClientCertPassword", "SSL Client Cert Password", "String", "", "", "The password for the TLS/SSL client certificate.", "false", "SSL", "true", "PASSWORD", "3", "20", "", "", "", "SSLClientCertPassword", "", "", "",

            /**
             * The subject of the TLS/SSL client certificate.
             */
            "SSLClientCertSubject", "SSL Client Cert Subject", "String", "*", "", "The subject of the TLS/SSL client certificate.", "false", "SSL", "true", "", "4", "20", "", "", "", "SSLClientCertSubject", "", "", "",

            /**
             * The type of key store containing the TLS/SSL client certificate.
             */
            "SSLClientCertType", "SSL Client Cert Type", "String", "USER", "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB", "The type of key store containing the TLS/SSL client certificate.", "false", "SSL", "true", "", "2", "20", "", "", "", "SSLClientCertType", "", "", "",

            /**
             * The certificate to be accepted from the server when connecting using TLS/SSL.
             */
            "SSLServerCert", "SSL Server Cert", "String", "", "", "The certificate to be accepted from the server when connecting using TLS/SSL.", "false", "SSL", "true", "SENSITIVE", "11", "20", "", "", "MULTILINE", "SSLServerCert", "", "", "",

            /**
             * A boolean indicating if we should list stored procedures which return a collection of entities as views.
             */
            "StoredProceduresAsViews", "Stored Procedures As Views", "boolean", "true", "", "A boolean indicating if we should list stored procedures which return a collection of entities as views.", "false", "", "true", "", "", "99", "", "", "", "StoredProceduresAsViews", "", "", "",

            /**
             * Whether you need to specify the base entity's key to query navigation property views.
             */
            "SupportsExpand", "Supports Expand", "boolean", "true", "", "Whether you need to specify the base entity's key to query navigation property views.", "false", "", "true", "", "", "99", "", "", "", "SupportsExpand", "", "", "",

            /**
             * Set this to true if your OData service supports filters.
             */
            "SupportsFilter", "Supports Filter", "boolean", "true", "", "Set this to true if your OData service supports filters.", "false", "", "true", "", "", "99", "", "", "", "SupportsFilter", "", "", "",

            /**
             * A boolean indicating if the odata service supports server side formulas.
             */
            "SupportsFormulas", "Supports Formulas", "boolean", "false", "", "A boolean indicating if the odata service supports server side formulas.", "false", "", "true", "", "", "99", "", "", "", "SupportsFormulas", "", "", "",

            /**
             * This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.
             */
            "Tables", "Tables", "String", "", "", "This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.", "false", "Schema", "true", "", "3", "35", "", "", "", "Tables", "", "", "",

            /**
             * The value in seconds until the timeout error is thrown, canceling the operation.
             */
            "Timeout", "Timeout", "int", "60", "", "The value in seconds until the timeout error is thrown, canceling the operation.", "false", "", "true", "", "", "99", "", "", "ASTERIABASIC", "Timeout", "", "", "",

            /**
             * URL to the Organization root or the OData services file. For example, http://MySite/MyOrganization.
             */
            "URL", "URL", "String", "", "", "URL to the Organization root or the OData services file. For example, http://MySite/MyOrganization.", "true", "Authentication", "true", "", "2", "1", "", "", "", "URL", "RequiredBasic", "e.g. http://services.odata.org/V4/Northwind/Northwind.svc/", "",

            /**
             * Whether or  not the ADO.NET Provider for OData should use client side paging.
             */
            "UseClientSidePaging", "Use Client Side Paging", "boolean", "false", "", "Whether or  not the Acmesoft ADO.NET Provider for OData should use client side paging.", "false", "", "true", "", "", "99", "", "", "", "UseClientSidePaging", "", "", "",

            /**
             * This property enables connection pooling.
             */
            "UseConnectionPooling", "Use Connection Pooling", "boolean", "False", "", "This property enables connection pooling.", "false", "", "true", "", "", "99", "", "", "ASTERIABASIC", "UseConnectionPooling", "", "", "",

            /**
             * Whether or  not the OData source uses Etags.
             */
            "UseEtags", "Use Etags", "boolean", "true", "", "Whether or  not the OData source uses Etags.", "false", "", "true", "", "", "99", "", "", "", "UseEtags", "", "", "",

            /**
             * The OData user account used to authenticate.
             */
            "User", "User", "String", "", "", "The OData user account used to authenticate.", "true", "Authentication", "true", "", "5", "1", "AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight", "", "", "User", "RequiredBasic", "", "true",

            /**
             * A filepath pointing to the JSON configuration file containing your custom views.
             */
            "UserDefinedViews", "User Defined Views", "String", "", "", "A filepath pointing to the JSON configuration file containing your custom views.", "false", "", "true", "", "", "", "", "", "", "UserDefinedViews", "", "", "",

            /**
             * Boolean determining if simple names should be used for tables and columns.
             */
            "UseSimpleNames", "Use Simple Names", "boolean", "False", "", "Boolean determining if simple names should be used for tables and columns.", "false", "", "true", "", "", "", "", "", "", "UseSimpleNames", "", "", "",

            /**
             * The verbosity level that determines the amount of detail included in the log file.
             */
            "Verbosity", "Verbosity", "String", "1", "", "The verbosity level that determines the amount of detail included in the log file.", "false", "Logging", "true", "", "5", "30", "", "", "", "Verbosity", "", "", "",

            /**
             * Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.
             */
            "Views", "Views", "String", "", "", "Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.", "false", "Schema", "true", "", "4", "35", "", "", "", "Views", "", "", "",

            "AggregationFormulas", "Aggregation Formulas", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "AggregationFormulas", "", "", "",

            "AllowEmptyKeyUpdate", "Allow Empty Key Update", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "AllowEmptyKeyUpdate", "", "", "",

            "AllowLoadLocalInfile", "Allow Load Local Infile", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "AllowLoadLocalInfile", "", "", "",

            "AllowLocalInfile", "Allow Local Infile", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "AllowLocalInfile", "", "", "",

            "AllowNormalizeBitAsBool", "Allow Normalize Bit As Bool", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "AllowNormalizeBitAsBool", "", "", "",

            "AllowReadOnlyColumnsInUpdate", "Allow Read Only Columns In Update", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "AllowReadOnlyColumnsInUpdate", "", "", "",

            "AppendZeroSuffixToDecimal", "Append Zero Suffix To Decimal", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "AppendZeroSuffixToDecimal", "", "", "",

            "ApplyTransformations", "Apply Transformations", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "ApplyTransformations", "", "", "",

            "AzureADResource", "Azure AD Resource", "String", "", "", "", "false", "Azure Authentication", "false", "", "25", "4", "", "", "", "AzureADResource", "", "", "",

            "BindOnNavigations", "Bind On Navigations", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "BindOnNavigations", "", "", "",

            "BooleanAsBit", "Boolean As Bit", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "BooleanAsBit", "", "", "",

            "BooleanColumnSize", "Boolean Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "BooleanColumnSize", "", "", "",

            "CacheCommandTimeout", "Cache Command Timeout", "String", "300", "", "", "false", "Caching", "false", "", "50", "40", "", "", "", "CacheCommandTimeout", "", "", "",

            "CacheDbHasPoolingEnabled", "Cache Db Has Pooling Enabled", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "CacheDbHasPoolingEnabled", "", "", "",

            "CacheOptions", "Cache Options", "String", "", "", "", "false", "Caching", "false", "", "53", "40", "", "", "", "CacheOptions", "", "", "",

            "CacheSchema", "Cache Schema", "String", "", "", "", "false", "Caching", "false", "", "25", "40", "", "", "", "CacheSchema", "", "", "",

            "CacheStatusConnection", "Cache Status Connection", "String", "", "", "", "false", "Caching", "false", "", "54", "40", "", "", "", "CacheStatusConnection", "", "", "",

            "CacheStatusProvider", "Cache Status Provider", "String", "", "", "", "false", "Caching", "false", "", "55", "40", "", "", "", "CacheStatusProvider", "", "", "",

            "CacheTransactionSize", "Cache Transaction Size", "String", "", "", "", "false", "Caching", "false", "", "56", "40", "", "", "", "CacheTransactionSize", "", "", "",

            "Charset", "Charset", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Charset", "", "", "",

            "CheckPromptMode", "Check Prompt Mode", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "CheckPromptMode", "", "", "",

            "Class", "Class", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Class", "", "", "",

            "ClientCulture", "Client Culture", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "ClientCulture", "", "", "",

            "CollectionFilterMode", "Collection Filter Mode", "String", "any", "any,all,none", "", "false", "", "false", "", "", "99", "", "", "", "CollectionFilterMode", "", "", "",

            "CollectionFormat", "Collection Format", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "CollectionFormat", "", "", "",

            "ColumnSize", "Column Size", "int", "", "", "", "false", "", "false", "", "", "99", "", "", "", "ColumnSize", "", "", "",

            "ConnectTimeout", "Connect Timeout", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "ConnectTimeout", "", "", "",

            "ContentBidiFormatStr", "Content Bidi Format Str", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "ContentBidiFormatStr", "", "", "",

            "ConvertDatetimeToGMT", "Convert Datetime To GMT", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "ConvertDatetimeToGMT", "", "", "",

            "Culture", "Culture", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Culture", "", "", "",

            "CustomizedDefaultCatalogName", "Customized Default Catalog Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CustomizedDefaultCatalogName", "", "", "",

            "CustomizedDefaultSchemaName", "Customized Default Schema Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CustomizedDefaultSchemaName", "", "", "",

            "CustomizedLog", "Customized Log", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CustomizedLog", "", "", "",

            "Database", "Database", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Database", "", "", "",

            "DateFormat", "Date Format", "String", "yyyy-MM-dd", "", "", "false", "", "false", "", "", "99", "", "", "", "DateFormat", "", "", "",

            "DateStringFormat", "Date String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DateStringFormat", "", "", "",

            "DateTimeFormat", "Date Time Format", "String", "yyyy-MM-dd'T'HH:mm:ss", "", "", "false", "", "false", "", "", "99", "", "", "", "DateTimeFormat", "", "", "",

            "DateTimeOffsetFormat", "Date Time Offset Format", "String", "yyyy-MM-dd'T'HH:mm:ss.fffzzz", "", "", "false", "", "false", "", "", "99", "", "", "", "DateTimeOffsetFormat", "", "", "",

            "DateTimeStringFormat", "Date Time String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DateTimeStringFormat", "", "", "",

            "DbTable", "Db Table", "String", "", "", "", "false", "Spark", "false", "", "1", "51", "", "", "", "DbTable", "", "", "",

            "DefaultBinarySize", "Default Binary Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultBinarySize", "", "", "",

            "DefaultColumnSize", "Default Column Size", "int", "", "", "", "false", "", "false", "", "", "99", "", "", "", "DefaultColumnSize", "", "", "",

            "DefaultDecimalPrecision", "Default Decimal Precision", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultDecimalPrecision", "", "", "",

            "DefaultDecimalScale", "Default Decimal Scale", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultDecimalScale", "", "", "",

            "DefaultLongVarcharColumnSize", "Default Long Varchar Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultLongVarcharColumnSize", "", "", "",

            "DefaultTimestampScale", "Default Timestamp Scale", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultTimestampScale", "", "", "",

            "DisableTelemetry", "Disable Telemetry", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DisableTelemetry", "", "", "",

            "Driver", "Driver", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Driver", "", "", "",

            "DriverConfigOnly", "Driver Config Only", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DriverConfigOnly", "", "", "",

            "EmptyDateValue", "Empty Date Value", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EmptyDateValue", "", "", "",

            "EnabledScriptTypes", "Enabled Script Types", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "EnabledScriptTypes", "", "", "",

            "EnableExecSpSchemaOnlyQuery", "Enable Exec Sp Schema Only Query", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "EnableExecSpSchemaOnlyQuery", "", "", "",

            "EnableLooseCriteriaEvaluation", "Enable Loose Criteria Evaluation", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "EnableLooseCriteriaEvaluation", "", "", "",

            "EnableMultipeSyncs", "Enable Multipe Syncs", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "EnableMultipeSyncs", "", "", "",

            "EnablePowerBICriteriaModifier", "Enable Power BI Criteria Modifier", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "EnablePowerBICriteriaModifier", "", "", "",

            "EnableUUIDDataType", "Enable UUID Data Type", "boolean", "false", "", "", "false", "Miscellaneous", "false", "", "", "99", "", "", "", "EnableUUIDDataType", "", "", "",

            "EncAlgo", "Enc Algo", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EncAlgo", "", "", "",

            "EncIV", "Enc IV", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EncIV", "", "", "",

            "EncKey", "Enc Key", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EncKey", "", "", "",

            "EncKeyLen", "Enc Key Len", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EncKeyLen", "", "", "",

            "ExcludeEmbeddedSchemas", "Exclude Embedded Schemas", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "ExcludeEmbeddedSchemas", "", "", "",

            "ExcludeSelect", "Exclude Select", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "ExcludeSelect", "", "", "",

            "ExecuteStoredProcForSchema", "Execute Stored Proc For Schema", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "ExecuteStoredProcForSchema", "", "", "",

            "FetchSize", "Fetch Size", "int", "", "", "", "false", "Spark", "false", "", "3", "51", "", "", "", "FetchSize", "", "", "",

            "HideConnectionStringInLog", "Hide Connection String In Log", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "HideConnectionStringInLog", "", "", "",

            "HideCustomerDataInExceptions", "Hide Customer Data In Exceptions", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "HideCustomerDataInExceptions", "", "", "",

            "HideProperties", "Hide Properties", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "HideProperties", "", "", "",

            "IdentifierQuoteString", "Identifier Quote String", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "IdentifierQuoteString", "", "", "",

            "IgnoreTypeErrors", "Ignore Type Errors", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "IgnoreTypeErrors", "", "", "",

            "IgnoreTypes", "Ignore Types", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "IgnoreTypes", "", "", "",

            "IncludeDerivedColumns", "Include Derived Columns", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "IncludeDerivedColumns", "", "", "",

            "IncludeLinkedColumns", "Include Linked Columns", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "IncludeLinkedColumns", "", "", "",

            "IncludeNavigationKeys", "Include Navigation Keys", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "IncludeNavigationKeys", "", "", "",

            "IncludeSynonyms", "Include Synonyms", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "IncludeSynonyms", "", "", "",

            "InvariantDecimalString", "Invariant Decimal String", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "InvariantDecimalString", "", "", "",

            "Jar", "Jar", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Jar", "", "", "",

            "JavaTrustStorePassword", "Java Trust Store Password", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JavaTrustStorePassword", "", "", "",

            "JavaTrustStorePath", "Java Trust Store Path", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JavaTrustStorePath", "", "", "",

            "JavaTrustStoreProvider", "Java Trust Store Provider", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JavaTrustStoreProvider", "", "", "",

            "JavaTrustStoreType", "Java Trust Store Type", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JavaTrustStoreType", "", "", "",

            "JdbcDriverClassName", "Jdbc Driver Class Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JdbcDriverClassName", "", "", "",

            "JdbcURL", "Jdbc URL", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JdbcURL", "", "", "",

            "KeepPagingOnEmptyRows", "Keep Paging On Empty Rows", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "KeepPagingOnEmptyRows", "", "", "",

            "LogPrefix", "Log Prefix", "String", "", "", "", "false", "Logging", "false", "", "20", "30", "", "", "", "LogPrefix", "", "", "",

            "MaxBinarySize", "Max Binary Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "MaxBinarySize", "", "", "",

            "MaxKeyColumnSize", "Max Key Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "MaxKeyColumnSize", "", "", "",

            "MaxPrecision", "Max Precision", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "MaxPrecision", "", "", "",

            "MaxThreads", "Max Threads", "String", "5", "", "", "false", "", "false", "", "", "", "", "", "", "MaxThreads", "", "", "",

            "MetadataBidiFormatStr", "Metadata Bidi Format Str", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "MetadataBidiFormatStr", "", "", "",

            "MinimumColumnSize", "Minimum Column Size", "int", "", "", "", "false", "", "false", "", "", "99", "", "", "", "MinimumColumnSize", "", "", "",

            "MinimumDateTime", "Minimum Date Time", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "MinimumDateTime", "", "", "",

            "OAuthEncryptKey", "OAuth Encrypt Key", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "60", "10", "", "", "", "OAuthEncryptKey", "", "", "",

            "OdaDriverClass", "Oda Driver Class", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaDriverClass", "", "", "",

            "OdaJndiName", "Oda Jndi Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaJndiName", "", "", "",

            "OdaPassword", "Oda Password", "String", "", "", "", "false", "", "false", "PASSWORD", "", "", "", "", "", "OdaPassword", "", "", "",

            "OdaPropertyConfigId", "Oda Property Config Id", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaPropertyConfigId", "", "", "",

            "OdaURL", "Oda URL", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaURL", "", "", "",

            "OdaUser", "Oda User", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaUser", "", "", "",

            "OEMKey", "OEM Key", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "OEMKey", "", "", "",

            "OnlyBindOnNavigations", "Only Bind On Navigations", "boolean", "False", "", "", "false", "", "false", "", "", "99", "", "", "", "OnlyBindOnNavigations", "", "", "",

            "PLI", "PLI", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "PLI", "", "", "",

            "PreferredDateFormats", "Preferred Date Formats", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "PreferredDateFormats", "", "", "",

            "PreferredTimeFormats", "Preferred Time Formats", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "PreferredTimeFormats", "", "", "",

            "PreloadDataLocation", "Preload Data Location", "String", "", "", "", "false", "", "false", "", "", "", "", "", "FILESELECTOR", "PreloadDataLocation", "", "", "",

            "Prompt", "Prompt", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Prompt", "", "", "",

            "ProviderPermissions", "Provider Permissions", "String", "All", "", "", "false", "", "false", "", "", "", "", "", "", "ProviderPermissions", "", "", "",

            "PWD", "PWD", "String", "", "", "", "false", "", "false", "PASSWORD", "", "", "", "", "", "PWD", "", "", "",

            "Query", "Query", "String", "", "", "", "false", "Spark", "false", "", "2", "51", "", "", "", "Query", "", "", "",

            "QueryCache", "Query Cache", "String", "", "", "", "false", "Caching", "false", "", "57", "40", "", "", "", "QueryCache", "", "", "",

            "RemarksReporting", "Remarks Reporting", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "RemarksReporting", "", "", "",

            "ReplaceInvalidDatesWithNull", "Replace Invalid Dates With Null", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "ReplaceInvalidDatesWithNull", "", "", "",

            "ReplaceInvalidTypesWithNull", "Replace Invalid Types With Null", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "ReplaceInvalidTypesWithNull", "", "", "",

            "ReplicateIgnoreDeletedErrors", "Replicate Ignore Deleted Errors", "boolean", "false", "", "", "false", "Caching", "false", "", "58", "40", "", "", "", "ReplicateIgnoreDeletedErrors", "", "", "",

            "ReplicateInterval", "Replicate Interval", "String", "", "", "", "false", "Caching", "false", "", "59", "40", "", "", "", "ReplicateInterval", "", "", "",

            "ReplicateStartDate", "Replicate Start Date", "String", "", "", "", "false", "Caching", "false", "", "60", "40", "", "", "", "ReplicateStartDate", "", "", "",

            "ReportMetadataExceptions", "Report Metadata Exceptions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "ReportMetadataExceptions", "", "", "",

            "ReturnCatalog", "Return Catalog", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "ReturnCatalog", "", "", "",

            "ReturnSchema", "Return Schema", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "ReturnSchema", "", "", "",

            "ReturnViewsAsTables", "Return Views As Tables", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "ReturnViewsAsTables", "", "", "",

            "SAPCompanyDB", "SAP Company DB", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "SAPCompanyDB", "", "", "",

            "SchemaCacheDuration", "Schema Cache Duration", "String", "3600", "", "", "false", "", "false", "", "", "", "", "", "", "SchemaCacheDuration", "", "", "",

            "SelectMethod", "Select Method", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "SelectMethod", "", "", "",

            "SetBigStringTryClob", "Set Big String Try Clob", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "SetBigStringTryClob", "", "", "",

            "SortColumns", "Sort Columns", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "SortColumns", "", "", "",

            "SQLDBMSName", "SQLDBMS Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "SQLDBMSName", "", "", "",

            "SSLCert", "SSL Cert", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "MULTILINE", "SSLCert", "", "", "",

            "SupportAccessLinkedMode", "Support Access Linked Mode", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "SupportAccessLinkedMode", "", "", "",

            "SupportEnhancedSQL", "Support Enhanced SQL", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "SupportEnhancedSQL", "", "", "",

            "SupportNativeDataType", "Support Native Data Type", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "SupportNativeDataType", "", "", "",

            "SupportsBinds", "Supports Binds", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "SupportsBinds", "", "", "",

            "SupportsCatalogsInTableDefinitions", "Supports Catalogs In Table Definitions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "SupportsCatalogsInTableDefinitions", "", "", "",

            "SupportsCount", "Supports Count", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "SupportsCount", "", "", "",

            "SupportsGetOnPKFilter", "Supports Get On PK Filter", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "SupportsGetOnPKFilter", "", "", "",

            "SupportsLike", "Supports Like", "boolean", "true", "", "", "false", "Miscellaneous", "false", "", "", "99", "", "", "", "SupportsLike", "", "", "",

            "SupportsSchemasInTableDefinitions", "Supports Schemas In Table Definitions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "SupportsSchemasInTableDefinitions", "", "", "",

            "TestPooledConnection", "Test Pooled Connection", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "TestPooledConnection", "", "", "",

            "ThrowsKeyNotFound", "Throws Key Not Found", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "ThrowsKeyNotFound", "", "", "",

            "TimeStringFormat", "Time String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "TimeStringFormat", "", "", "",

            "TransactionAsBatch", "Transaction As Batch", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "TransactionAsBatch", "", "", "",

            "UID", "UID", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UID", "", "", "",

            "UpdateHTTPMethod", "Update HTTP Method", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "UpdateHTTPMethod", "", "", "",

            "UseCacheInAccessLinkedMode", "Use Cache In Access Linked Mode", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UseCacheInAccessLinkedMode", "", "", "",

            "UseColumnLabelAsColumnName", "Use Column Label As Column Name", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "UseColumnLabelAsColumnName", "", "", "",

            "UseCSRFToken", "Use CSRF Token", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "UseCSRFToken", "", "", "",

            "UseDotNETSpaceEscape", "Use Dot NET Space Escape", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "UseDotNETSpaceEscape", "", "", "",

            "UseDynamicStoredProcedures", "Use Dynamic Stored Procedures", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "UseDynamicStoredProcedures", "", "", "",

            "UseIdURL", "Use Id URL", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "UseIdURL", "", "", "",

            "UseInternalSecurityAPI", "Use Internal Security API", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "UseInternalSecurityAPI", "", "", "",

            "UseLowercaseForBearerToken", "Use Lowercase For Bearer Token", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "UseLowercaseForBearerToken", "", "", "",

            "UsePlatformSSLValidator", "Use Platform SSL Validator", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "UsePlatformSSLValidator", "", "", "",

            "UserAgent", "User Agent", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UserAgent", "", "", "",

            "Username", "Username", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Username", "", "", "",

            "UserViewsSchemaName", "User Views Schema Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UserViewsSchemaName", "", "", "",

            "ValidateStoredProcedureParameters", "Validate Stored Procedure Parameters", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "ValidateStoredProcedureParameters", "", "", "",

            "WebServerTimeout", "Web Server Timeout", "int", "120", "", "", "false", "OAuth", "false", "", "", "", "", "", "", "WebServerTimeout", "", "", ""
        };

        // Returns the freshly built array, which is now also cached in properties for every later
        // call.
        return properties;
    }

}
