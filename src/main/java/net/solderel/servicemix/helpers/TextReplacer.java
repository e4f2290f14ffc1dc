/*
 * Turns a semicolon-separated line into an XML fragment. The header, footer and per-field element
 * names come from a classpath properties file named by the propertyFile header, under keys built
 * from the prefix header. Loaded properties are cached in a static map, and each field value is
 * escaped before it is wrapped.
 */
package net.solderel.servicemix.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.Body;
import org.apache.camel.Header;

public class TextReplacer {

  /**
   * Shared by all instances: each propertyFile is loaded once, on its first call, and kept by name.
   */
  private static Map<String, Properties> props = new ConcurrentHashMap<String, Properties>();

  /**
   * Loads the file once and caches it. If loading throws IOException, the empty Properties is
   * returned without being cached, so a later call tries again.
   */
  private static Properties getProperties(String propertyFile) {
    Properties prop = props.get(propertyFile);
    if (prop == null) {
      prop = new Properties();
      InputStream input = null;
      try {
        input = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFile);
        prop.load(input);
        props.put(propertyFile, prop);
      } catch (IOException ex) {
        ex.printStackTrace();
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return prop;
  }

  public String replace(@Body String body, @Header("propertyFile") String propertyFile, @Header("prefix") String prefix) {
    Properties prop = getProperties(propertyFile);

    // Example: body "a;b" with prefix "p" gives p.header, <data>, then <X>a</X> with X from
    // p.field0, the same for b with p.field1, then </data> and p.footer. Missing keys appear as
    // the text null.
    String result = prop.getProperty(prefix + ".header") + "\n<data>\n";
    // split drops trailing empty fields, so "a;;" yields one field.
    String[] fields = body.split(";");
    for (int x = 0; x < fields.length; x++) {
      String key = prefix + ".field" + x;
      String veld = prop.getProperty(key);
      result += String.format("<%s>%s</%s>\n", veld, escapeXml(fields[x]), veld);
    }
    result += "</data>\n" + prop.getProperty(prefix + ".footer");

    return result;
  }

  private static String escapeXml(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
