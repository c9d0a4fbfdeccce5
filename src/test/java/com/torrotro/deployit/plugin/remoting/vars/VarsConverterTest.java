/*
 * Drives VarsConverter through a subclass that writes each callback as one Python-like line, then
 * checks the lines that convert returns. convert walks the vars map and calls the callbacks for
 * each value. For a configuration item it emits an object, one line per property and a sorted
 * _properties list, and a CI reached only by reference gets a generated variable that is defined
 * before its use. Artifact files go through the connection, and property names with underscores
 * become chains of nested objects.
 */
package com.torrotro.deployit.plugin.remoting.vars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableArtifact;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

public class VarsConverterTest {

    /**
     * Fixture with a password property, a set of strings, a reference to another Site and a
     * derived property.
     */
    @Metadata(description = "A web site, for the test")
    public static class Site extends BaseConfigurationItem {
        @Property private String url;
        @Property(password = true) private String password;
        @Property private Set<String> aliases;
        @Property private Site mirror;

        /**
         * Exported under the name secure. Both Sites in the test set url, which this method reads.
         */
        @DerivedProperty("secure")
        public boolean isSecure() {
            return url.startsWith("https:");
        }
    }

    /**
     * Underscores split these names into nested objects, so server_ssh_port ends up as
     * g.server.ssh.port.
     */
    @Metadata(description = "A gateway with nested embedded objects, for the test")
    public static class Gateway extends BaseConfigurationItem {
        @Property private String server_ssh_port;
        @Property private String server_ssh_tunnel_host;
    }

    @Metadata(description = "A page, for the test")
    public static class Page extends BaseDeployableArtifact {
    }

    /** The README's example: script lines in a Python-like language. */
    static class PythonVarsConverter extends VarsConverter {
        /**
         * The connection is handed to the base class; the first test reads the page file back from
         * the path reported on this machine.
         */
        PythonVarsConverter(OverthereConnection connection, Map<String, Object> vars) {
            super(connection, vars);
        }

        /**
         * Each callback formats one line and passes it to add. Here name is a top-level variable,
         * and target is an object expression such as site or g.server.
         */
        protected void setNullVariable(String name) { add(name + " = None"); }
        protected void setBooleanVariable(String name, boolean value) { add(name + " = " + (value ? "True" : "False")); }
        protected void setIntegerVariable(String name, int value) { add(name + " = " + value); }
        protected void setLongVariable(String name, long value) { add(name + " = " + value); }
        protected void setStringVariable(String name, String value) { add(name + " = '" + value + "'"); }
        protected void setCollectionOfStringsVariable(String name, Collection<?> values) { add(name + " = " + list(values)); }
        protected void createObject(String name) { add(name + " = Object()"); }
        protected void createObjectAndSetObjectProperty(String target, String property) { add(target + "." + property + " = Object()"); }
        protected void setNullProperty(String target, String property) { add(target + "." + property + " = None"); }
        protected void setEmptyCollectionProperty(String target, String property) { add(target + "." + property + " = []"); }
        protected void setEmptyMapProperty(String target, String property) { add(target + "." + property + " = {}"); }
        protected void setBooleanProperty(String target, String property, boolean value) { add(target + "." + property + " = " + (value ? "True" : "False")); }
        protected void setIntegerProperty(String target, String property, int value) { add(target + "." + property + " = " + value); }
        protected void setStringProperty(String target, String property, String value) { add(target + "." + property + " = '" + value + "'"); }
        /**
         * Passwords come out wrapped in secret(...), as the test expects for site.password.
         */
        protected void setPasswordProperty(String target, String property, String value) { add(target + "." + property + " = secret('" + value + "')"); }
        protected void setCollectionOfStringsProperty(String target, String property, Collection<?> values) { add(target + "." + property + " = " + list(values)); }
        /**
         * getConfigurationItemVariableName gives the variable that holds the referenced CI. For a
         * CI that is not among the vars, this is a generated name such as _pv1.
         */
        protected void setCiReferenceProperty(String target, String property, ConfigurationItem ci) {
            String reference = getConfigurationItemVariableName(ci);
            add(target + "." + property + " = " + reference);
        }
        protected void setCollectionOfCiReferencesProperty(String target, String property, Collection<ConfigurationItem> cis) {
            List<String> references = Lists.newArrayList();
            for (ConfigurationItem ci : cis) {
                references.add(getConfigurationItemVariableName(ci));
            }
            add(target + "." + property + " = [" + Joiner.on(", ").join(references) + "]");
        }
        /**
         * The map is printed by Map.toString, for example {k=v}.
         */
        protected void setMapOfStringToStringReferencesProperty(String target, String property, Map<String, String> map) { add(target + "." + property + " = " + map); }

        /**
         * Quotes and joins the values, so a and b give ['a', 'b'].
         */
        private static String list(Collection<?> values) {
            return "['" + Joiner.on("', '").join(values) + "']";
        }
    }

    @Test
    public void convertsPlainValuesConfigurationItemsDerivedPropertiesAndArtifacts() throws Exception {
        // Each test boots on its own, since this class has no @BeforeClass.
        LocalBooter.boot();
        Site mirror = new Site();
        mirror.setId("Infrastructure/mirror");
        mirror.url = "http://mirror";
        Site site = new Site();
        site.setId("Infrastructure/site");
        site.url = "https://site";
        site.password = "pw";
        // A TreeSet gives the order a, b that the aliases line expects.
        site.aliases = Sets.newTreeSet(Lists.newArrayList("a", "b"));
        site.mirror = mirror;
        File content = File.createTempFile("page", ".html");
        Files.write("<html/>".getBytes("UTF-8"), content);
        Page page = new Page();
        page.setId("Applications/app/1.0/index");
        page.setFile(LocalFile.valueOf(content));

        // ImmutableMap rejects null values, so the map is copied into a HashMap before nothing is
        // mapped to null.
        Map<String, Object> vars = Maps.newHashMap(ImmutableMap.<String, Object>of("count", 3, "enabled", true, "site", site, "page", page));
        vars.put("nothing", null);
        OverthereConnection connection = LocalConnection.getLocalConnection();
        List<String> lines = new PythonVarsConverter(connection, vars).convert();
        String script = Joiner.on("\n").join(lines);

        assertTrue(script, lines.contains("count = 3"));
        assertTrue(script, lines.contains("enabled = True"));
        assertTrue(script, lines.contains("nothing = None"));
        assertTrue(script, lines.contains("site.url = 'https://site'"));
        assertTrue(script, lines.contains("site.password = secret('pw')"));
        assertTrue(script, lines.contains("site.aliases = ['a', 'b']"));
        assertTrue(script, lines.contains("site.secure = True"));
        // The sorted property names include the inherited id and name as well as the derived
        // secure.
        assertTrue(script, lines.contains("site._properties = ['aliases', 'id', 'mirror', 'name', 'password', 'secure', 'url']"));
        // the referenced CI is defined, under a generated name, before the line that refers to it
        int reference = lines.indexOf("site.mirror = _pv1");
        // The mirror is not in vars, so it is emitted under the generated name _pv1.
        assertTrue(script, reference > lines.indexOf("_pv1.url = 'http://mirror'"));
        // The mirror's secure is False because its url starts with http: rather than https:.
        assertTrue(script, lines.indexOf("_pv1 = Object()") >= 0 && lines.contains("_pv1.secure = False"));

        // The page.file line holds a quoted path; the loop cuts out the text between the opening
        // quote and the last character.
        String uploaded = null;
        for (String line : lines) {
            if (line.startsWith("page.file = '")) {
                uploaded = line.substring("page.file = '".length(), line.length() - 1);
            }
        }
        // The file at that path holds the content written above.
        assertEquals("<html/>", Files.toString(new File(uploaded), com.google.common.base.Charsets.UTF_8));
        connection.close();
    }

    @Test
    public void createsEachEmbeddedObjectAfterItsParentEvenWithoutPropertiesOfItsOwn() throws Exception {
        LocalBooter.boot();
        Gateway gateway = new Gateway();
        gateway.setId("Infrastructure/gateway");
        gateway.server_ssh_port = "22";
        Map<String, Object> vars = ImmutableMap.<String, Object>of("g", gateway);
        List<String> lines = new PythonVarsConverter(LocalConnection.getLocalConnection(), vars).convert();
        String script = Joiner.on("\n").join(lines);

        int server = lines.indexOf("g.server = Object()");
        int ssh = lines.indexOf("g.server.ssh = Object()");
        int tunnel = lines.indexOf("g.server.ssh.tunnel = Object()");
        // Each level is created after the level above it.
        assertTrue(script, server >= 0 && server < ssh && ssh < tunnel);
        // server gets its own _properties list, which holds only ssh.
        assertTrue(script, lines.contains("g.server._properties = ['ssh']"));
        // tunnel is created and listed even though server_ssh_tunnel_host was never set.
        assertTrue(script, lines.contains("g.server.ssh._properties = ['port', 'tunnel']"));
        // The value line comes after the object it is set on.
        assertTrue(script, lines.indexOf("g.server.ssh.port = '22'") > ssh);
    }
}
