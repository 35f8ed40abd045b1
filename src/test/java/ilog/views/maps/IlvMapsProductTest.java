/*
 * Runs IlvMapsProductData's main in a separate headless JVM on this test's class path with
 * -nopopup, then checks that it exits with status 0, prints the expected version, build and
 * license-manager lines, and that IlvMapsProduct reports the expected release value.
 */
package ilog.views.maps;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class IlvMapsProductTest
{
  @Test
  public void startPrintsTheVersionLines() throws Exception
  {
    // Uses the running JVM's own java executable, so the child runs on the same runtime as the
    // test.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(java, "-Djava.awt.headless=true",
                                   "-cp", System.getProperty("java.class.path"),
                                   "ilog.views.maps.IlvMapsProductData", "-nopopup")
      .redirectErrorStream(true).start();
    // Reading all the output before waitFor keeps the child from stalling on a full pipe, and the
    // merged error stream puts any failure text into the assertion messages.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor());
    assertTrue(out, out.startsWith("Version: 8.8.0"));
    assertTrue(out, out.contains("Build Number: 3059"));
    assertTrue(out, out.contains("License Manager: none"));
    assertEquals(20110929, IlvMapsProduct.getReleaseDate());
  }
}
