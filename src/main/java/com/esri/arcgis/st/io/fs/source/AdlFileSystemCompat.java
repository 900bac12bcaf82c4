/*
 * Opens an Azure Data Lake store by redoing the parent's initialize step by step, writing each
 * result into the parent's private fields by reflection instead of calling the parent method. The
 * store URI and Hadoop Configuration drive every step: the URI gives the account host, port and
 * optional symbolic name, while configuration keys give the mount point, OAuth2 client
 * credentials, user agent parts, latency tracking and owner representation. The client field is
 * set first and read back later so options can be attached to it, so that order must hold.
 */
package com.esri.arcgis.st.io.fs.source;

import com.microsoft.azure.datalake.store.ADLStoreClient;
import com.microsoft.azure.datalake.store.ADLStoreOptions;
import com.microsoft.azure.datalake.store.LatencyTracker;
import com.microsoft.azure.datalake.store.UserGroupRepresentation;
import com.microsoft.azure.datalake.store.oauth2.AccessTokenProvider;
import com.microsoft.azure.datalake.store.oauth2.ClientCredsTokenProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.adl.AdlFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.VersionInfo;

// AdlFileSystem keeps its state in private fields, so they are read and set through reflection
class AdlFileSystemCompat extends AdlFileSystem {

    /**
     * Looks the field up on AdlFileSystem itself, where it is declared, since getDeclaredField on
     * this subclass would not find it; any reflection failure, such as a renamed field, is
     * rethrown as an unchecked RuntimeException.
     */
    private void unsafeSetField(String fieldName, Object value) {
        try {
            Field field = AdlFileSystem.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(this, value);
        } catch (Exception ex) {
            throw new RuntimeException("Internal error with ADL compatibility reflect calls", ex);
        }
    }

    /**
     * The cast is unchecked, so a field of another type surfaces as a ClassCastException only
     * where the caller uses the result; failures to find or read the field are wrapped as in
     * unsafeSetField.
     */
    private <T> T unsafeGetField(String fieldName, Class<T> clazz) {
        try {
            Field field = AdlFileSystem.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T)field.get(this);
        } catch (Exception ex) {
            throw new RuntimeException("Internal error with ADL compatibility reflect calls", ex);
        }
    }

    /**
     * Mirrors AdlFileSystem#initialize(URI, Configuration), setting its private fields through reflection.
     *
     * @see AdlFileSystem#initialize(URI, Configuration)
     */
    @Override
    public void initialize(URI storeUri, Configuration conf) throws IOException {
        // Statistics are keyed by the URI scheme and this concrete class.
        this.statistics = getStatistics(storeUri.getScheme(), this.getClass());
        this.setConf(conf);
        unsafeSetField("uri", URI.create(storeUri.getScheme() + "://" + storeUri.getAuthority()));
        try {
            unsafeSetField("userName", UserGroupInformation.getCurrentUser().getShortUserName());
        } catch (IOException e) {
            // If the current Hadoop user cannot be resolved, the short user name falls back to the
            // fixed name hadoop.
            unsafeSetField("userName", "hadoop");
        }

        // Comes after uri and userName are set; the working directory starts out as the home
        // directory.
        setWorkingDirectory(getHomeDirectory());
        unsafeSetField("overrideOwner", getConf().getBoolean(
                "adl.debug.override.localuserasfileowner", false));
        unsafeSetField("aclBitStatus", conf.getBoolean(
                "adl.feature.support.acl.bit", true));

        String accountFQDN = null;
        String mountPoint = null;
        String hostname = storeUri.getHost();
        if (!hostname.contains(".") && !hostname.equalsIgnoreCase(
                "localhost")) {  // this is a symbolic name. Resolve it.
            String hostNameProperty = "dfs.adls." + hostname + ".hostname";
            String mountPointProperty = "dfs.adls." + hostname + ".mountpoint";
            accountFQDN = getNonEmptyVal(conf, hostNameProperty);
            mountPoint = getNonEmptyVal(conf, mountPointProperty);
        } else {
            accountFQDN = hostname;
        }

        // getPort is -1 when the URI has no port, so only an explicit port is appended, e.g. host
        // with 8443 gives host:8443.
        if (storeUri.getPort() > 0) {
            accountFQDN = accountFQDN + ":" + storeUri.getPort();
        }
        // Building the token provider throws IOException when any of the three OAuth2 keys is
        // missing, before any client is stored.
        unsafeSetField("adlClient", ADLStoreClient
                .createClient(accountFQDN, getConfCredentialBasedTokenProvider(conf)));

        // set the client options, including the user agent
        ADLStoreOptions options = new ADLStoreOptions();
        options.enableThrowingRemoteExceptions();
        // getTransportScheme decides whether plain http is allowed on this client.
        if (getTransportScheme().equalsIgnoreCase("http")) {
            options.setInsecureTransport();
        }
        // mountPoint is non-null only on the alias path above; it becomes the prefix of every
        // store path.
        if (mountPoint != null) {
            options.setFilePathPrefix(mountPoint);
        }

        String clusterName = conf.get("adl.events.tracking.clustername", "UNKNOWN");
        String clusterType = conf.get("adl.events.tracking.clustertype", "UNKNOWN");

        String userAgentSuffix = "hadoop-azure-datalake";
        // A blank Hadoop version is replaced only in the first slot; for version 2.7.3 and no
        // cluster keys the suffix is hadoop-azure-datalake-2.7.3/2.7.3/UNKNOWN/UNKNOWN.
        String packageVersion = StringUtils.isEmpty(VersionInfo.getVersion().trim())  ?
                "2.0.0-SNAPSHOT" : VersionInfo.getVersion().trim();

        options.setUserAgentSuffix(userAgentSuffix + "-" + packageVersion + "/"
                + VersionInfo.getVersion().trim() + "/" + clusterName + "/" + clusterType);

        // Reads back the client stored above, so this must stay after the adlClient field is set.
        unsafeGetField("adlClient", ADLStoreClient.class).setOptions(options);

        boolean enableLatencyTracker = conf.getBoolean("adl.dfs.enable.client.latency.tracker", true);

        if (!enableLatencyTracker) {
            // LatencyTracker.disable is a static call, not tied to this client instance; the
            // tracker stays on unless the key is false.
            LatencyTracker.disable();
        }

        boolean enableUPN = conf.getBoolean("adl.feature.ownerandgroup.enableupn", false);
        // Selects whether owners and groups are shown as UPN or as object IDs, with object IDs by
        // default.
        unsafeSetField("oidOrUpn", enableUPN ? UserGroupRepresentation.UPN :
                UserGroupRepresentation.OID);
    }

    /**
     * Treats both an absent key and an empty value as missing.
     */
    private static String getNonEmptyVal(Configuration conf, String key) {
        String value = conf.get(key);
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException("No value for " + key + " found in conf file.");
        }
        return value;
    }

    /**
     * The three values are read through getPassword, so they may come from a credential provider
     * as well as from plain configuration keys.
     */
    private AccessTokenProvider getConfCredentialBasedTokenProvider(
            Configuration conf) throws IOException {
        String clientId = getPasswordString(conf, "dfs.adls.oauth2.client.id");
        String refreshUrl = getPasswordString(conf, "dfs.adls.oauth2.refresh.url");
        String clientSecret = getPasswordString(conf, "dfs.adls.oauth2.credential");
        return new ClientCredsTokenProvider(refreshUrl, clientId, clientSecret);
    }

    private static String getPasswordString(Configuration conf, String key) throws IOException {
        char[] passchars = conf.getPassword(key);
        // Configuration.getPassword returns null when the key is found nowhere; that becomes an
        // IOException naming the key.
        if (passchars == null) {
            throw new IOException("Password " + key + " not found");
        }
        return new String(passchars);
    }
}
