/*
 * Reads the Kerberos configuration once at construction into a list of trimmed, non-blank lines
 * with comments removed, then answers each lookup by scanning that list while tracking the current
 * [section] header. A missing or unreadable file leaves the list empty, so getRealm and getKdcs
 * both throw.
 */
package GalsaLia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The Kerberos configuration file (krb5.conf): the default realm and each realm's KDCs. The
 * file is the one java.security.krb5.conf or KRB5_CONFIG names, else /etc/krb5.conf.
 */
class KerberosConfig {

    private final List<String> lines = new ArrayList<>();
    private final String path;

    KerberosConfig() {
        String file = System.getProperty("java.security.krb5.conf");
        if (StringUtils.isNullOrEmpty(file)) {
            file = StringUtils.orDefault(System.getenv("KRB5_CONFIG"), "/etc/krb5.conf");
        }
        this.path = file;
        try {
            for (String line : Files.readAllLines(Path.of(file))) {
                // Everything from the first # or ; is dropped, so "kdc = host1 # backup" keeps
                // "kdc = host1".
                String text = line.replaceAll("[#;].*$", "").trim();
                if (!text.isEmpty()) {
                    this.lines.add(text);
                }
            }
        } catch (IOException e) {
            // no file: the lookups below report it
        }
    }

    /**
     * default_realm of [libdefaults].
     */
    String getRealm() throws ODataException {
        String section = "";
        for (String line : this.lines) {
            if (line.startsWith("[")) {
                section = line;
            } else if (section.equalsIgnoreCase("[libdefaults]") && line.startsWith("default_realm")) {
                // The value is the text after the first '=', and the first match in [libdefaults]
                // wins.
                return line.substring(line.indexOf('=') + 1).trim();
            }
        }
        throw new ODataException("Kerberos", "No default_realm in " + this.path + ".");
    }

    /**
     * The kdc entries of the realm in [realms], in file order.
     */
    ArrayList getKdcs(String realm) throws ODataException {
        ArrayList<String> kdcs = new ArrayList<>();
        String section = "";
        boolean inRealm = false;
        for (String line : this.lines) {
            if (line.startsWith("[")) {
                section = line;
            } else if (section.equalsIgnoreCase("[realms]")) {
                if (line.endsWith("{")) {
                    // A line ending in "{" opens a realm block whose name, the text before '=', is
                    // compared ignoring case; a "}" line closes the block.
                    inRealm = line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase(realm);
                } else if (line.equals("}")) {
                    inRealm = false;
                } else if (inRealm && line.startsWith("kdc") && line.indexOf('=') > 0 && line.substring(0, line.indexOf('=')).trim().equals("kdc")) {
                    kdcs.add(line.substring(line.indexOf('=') + 1).trim());
                }
            }
        }
        // An unknown realm and a realm without kdc entries both end here.
        if (kdcs.isEmpty()) {
            throw new ODataException("Kerberos", "No KDC for realm " + realm + " in " + this.path + ".");
        }
        return kdcs;
    }
}
