/*
 * Checks DeviceConfiguration by faking the device it reads: Build.DISPLAY, Build.VERSION.SDK_INT,
 * the ro.cw.model and ro.cw.model2 system properties, and a PDAConfig.txt in a temporary folder
 * used as external storage. load sets those inputs and then re-runs DeviceConfiguration's static
 * initializer with Shadow.directInitialize. A test must therefore call load after changing any
 * input, or the change never reaches the class. The instrumentedPackages setting makes the
 * package's classes instrumented, which directInitialize needs. describe and profile flatten
 * results into one string each, so table-driven tests compare a whole row in one assert.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Each test sets the device, then re-runs DeviceConfiguration's class load. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rscja.deviceapi")
public class DeviceConfigurationTest {
   /**
    * A fresh folder for each test keeps a PDAConfig.txt written by one test out of the next; load
    * points external storage at it.
    */
   @Rule public TemporaryFolder storage = new TemporaryFolder();

   private void writePdaConfig(String text) throws Exception {
      // Each call replaces the whole file rather than appending, so a later write fully supersedes
      // an earlier one.
      Files.writeString(new File(storage.getRoot(), "PDAConfig.txt").toPath(), text);
   }

   /** Loads the class on a device with this Build.DISPLAY, ro.cw.model and API level. */
   private void load(String display, String cwModel, int sdk) {
      // The real API level is saved so the finally block can restore it, even if the initializer
      // throws.
      int runtimeSdk = Build.VERSION.SDK_INT;
      ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
      // The override outlives this call; ro.cw.model2 is never touched here, so a test that sets
      // it must clear it itself.
      ShadowSystemProperties.override("ro.cw.model", cwModel);
      ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
      try {
         // Every static value computed by an earlier load is recomputed from the inputs set above.
         Shadow.directInitialize(DeviceConfiguration.class);
      } finally {
         ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", runtimeSdk);
      }
   }

   /**
    * Covers a device known only by ro.cw.model, with an empty Build.DISPLAY and API level 35.
    */
   private void load(String cwModel) {
      load("", cwModel, 35);
   }

   private static String describe(DeviceConfiguration c) {
      return c.getDeviceName() + " " + c.getUart() + " " + c.getBaudrate();
   }

   /** Model, general port and fingerprint port, as one line. */
   private static String profile() throws Exception {
      // The fingerprint port is included because some models use a different one, e.g. C6000_6735
      // gives /dev/ttyMT2 and /dev/ttyMT0.
      return DeviceConfiguration.getModel() + " " + DeviceConfiguration.builderDefaultConfiguration().getUart()
            + " " + DeviceConfiguration.builderFingerprintConfiguration().getUart();
   }

   @Test
   public void modelComesFromPdaConfig() throws Exception {
      // The file value mtk.6763.c71 is expected to become the model name upper-cased followed by
      // the chip: C71_6763.
      writePdaConfig("model=mtk.6763.c71\n");
      load("");
      assertEquals("C71_6763", DeviceConfiguration.getModel());
      // A two-part value without a model name is not used, so Build.DISPLAY 40006582 decides and
      // gives C4000_6582.
      writePdaConfig("model=mtk.6763\n");
      load("40006582", "", 35);
      assertEquals("C4000_6582", DeviceConfiguration.getModel());
   }

   @Test
   public void platformFollowsCwPrefixElseModelName() {
      // The platform is expected to follow the ro.cw.model prefix: qualcomm gives
      // PLATFORM_QUACOMM, mtk gives PLATFORM_MTK.
      load("qualcomm.8909.c6000");
      assertEquals(DeviceConfiguration.PLATFORM_QUACOMM, DeviceConfiguration.getPlatform());
      load("mtk.6735.c72");
      assertEquals(DeviceConfiguration.PLATFORM_MTK, DeviceConfiguration.getPlatform());
      // With no ro.cw.model the platform comes from the model Build.DISPLAY yields: V20151118 is
      // expected to be Qualcomm, UNKNOWN MTK.
      load("V20151118", "", 35);
      assertEquals(DeviceConfiguration.PLATFORM_QUACOMM, DeviceConfiguration.getPlatform());
      load("UNKNOWN", "", 35);
      assertEquals(DeviceConfiguration.PLATFORM_MTK, DeviceConfiguration.getPlatform());
   }

   @Test
   public void buildersGivePortAndBaudRateOfEachPeripheral() throws Exception {
      load("mtk.6735.c72");
      // The builders are listed in the same order as expected, so index i pairs a builder with its
      // port and baud rate.
      DeviceConfiguration[] all = {
         DeviceConfiguration.builder1DConfiguration(), DeviceConfiguration.builder2DConfiguration(),
         DeviceConfiguration.builderRFIDConfiguration(), DeviceConfiguration.builderUHFConfiguration(),
         DeviceConfiguration.builderPrinterConfiguration(), DeviceConfiguration.builderFingerprintConfiguration(),
         DeviceConfiguration.builderLFConfiguration(), DeviceConfiguration.builderBDConfiguration(),
         DeviceConfiguration.builderInfraredConfiguration(), DeviceConfiguration.builderDefaultConfiguration()};
      // On C72_6735 most peripherals share /dev/ttyMT3, RFID uses /dev/ttyMT0 and BD uses
      // /dev/ttyMT1; rates run from 1200 (infrared) to 115200.
      String[] expected = {
         "/dev/ttyMT3 9600", "/dev/ttyMT3 9600", "/dev/ttyMT0 115200", "/dev/ttyMT3 115200", "/dev/ttyMT3 9600",
         "/dev/ttyMT3 57600", "/dev/ttyMT3 115200", "/dev/ttyMT1 9600", "/dev/ttyMT3 1200", "/dev/ttyMT3 115200"};
      for (int i = 0; i < all.length; i++) {
         assertEquals("C72_6735 " + expected[i], describe(all[i]));
      }
   }

   @Test
   public void deviceInfoFromFile() throws Exception {
      load("");
      // Without PDAConfig.txt the result is null, not a DeviceInfo with empty fields.
      assertNull(DeviceConfiguration.getDeviceInfoFromFile());
      writePdaConfig("model=mtk.6735.c72\nuart=/dev/ttyS1\n");
      DeviceConfiguration.DeviceInfo info = DeviceConfiguration.getDeviceInfoFromFile();
      assertEquals("mtk.6735.c72 /dev/ttyS1", info.getModel() + " " + info.getUart());
      // A file lacking model= still yields a DeviceInfo, but the uart line is not kept either, so
      // both getters return null.
      writePdaConfig("uart=/dev/ttyS1\n");
      info = DeviceConfiguration.getDeviceInfoFromFile();
      assertNull(info.getModel());
      assertNull(info.getUart());
   }

   @Test
   public void sourcesAreTriedInOrder() throws Exception {
      // This is set before any load and is cleared further down, so it applies to the first two
      // loads.
      ShadowSystemProperties.override("ro.cw.model2", "qualcomm.8909.c4050");
      writePdaConfig("model=mtk.6763.c71\n");
      // With every source present, PDAConfig.txt takes priority over ro.cw.model2, ro.cw.model and
      // Build.DISPLAY.
      load("C4000", "mtk.6735.c72", 35);
      assertEquals("C71_6763", DeviceConfiguration.getModel());
      // Once the file has no model=, ro.cw.model2 is used ahead of ro.cw.model.
      writePdaConfig("uart=/dev/ttyS1\n");
      load("C4000", "mtk.6735.c72", 35);
      assertEquals("C4050_8909", DeviceConfiguration.getModel());
      ShadowSystemProperties.override("ro.cw.model2", "");
      load("C4000", "mtk.6735.c72", 35);
      assertEquals("C72_6735", DeviceConfiguration.getModel());
      // With both properties empty and no model in the file, Build.DISPLAY C4000 is expected to
      // give C4000_6577.
      load("C4000", "", 35);
      assertEquals("C4000_6577", DeviceConfiguration.getModel());
   }

   @Test
   public void mtkBranches() throws Exception {
      // Each row holds the ro.cw.model value, then the expected model, default port and
      // fingerprint port; 6737m is expected to map to chip 6735, and any name on 6577 to
      // C4000_6577.
      String[][] rows = {
         {"mtk.6735.c6000", "C6000_6735 /dev/ttyMT2 /dev/ttyMT0"},
         {"mtk.6737m.c70", "C70_6735 /dev/ttyMT3 /dev/ttyMT3"},
         {"mtk.6735.h100", "H100_6735 /dev/ttyMT3 /dev/ttyMT0"},
         {"mtk.6735.c75", "C75_6735 /dev/ttyMT3 /dev/ttyMT0"},
         {"mtk.6735.c76", "C76_6735 /dev/ttyMT3 /dev/ttyMT3"},
         {"mtk.6763.c72", "C72_6763 /dev/ttyMT1 /dev/ttyMT1"},
         {"mtk.6763.c70", "C70_6763 /dev/ttyMT1 /dev/ttyMT1"},
         {"mtk.6582.c4000", "C4000_6582 /dev/ttyMT3 /dev/ttyMT0"},
         {"mtk.6582.c4050", "C4050_6582 /dev/ttyMT3 /dev/ttyMT0"},
         {"mtk.6577.any", "C4000_6577 /dev/ttyMT3 /dev/ttyMT0"}};
      for (String[] row : rows) {
         load(row[0]);
         // Passing the ro.cw.model value as the assertion message names the row that failed.
         assertEquals(row[0], row[1], profile());
      }
   }

   @Test
   public void qualcommBranchesAndApi28() throws Exception {
      // Rows add the API level; at 28, P80 and C66 on smd450 get a _90 suffix and /dev/ttyMSM
      // ports, while smd450 C66 at 35 becomes plain C66 with MTK ports.
      String[][] rows = {
         {"qualcomm.8909.c6000", "35", "C6000_8909 /dev/ttyHSL1 /dev/ttyHSL1"},
         {"qualcomm.8909.c4050", "35", "C4050_8909 /dev/ttyHSL1 /dev/ttyHSL1"},
         {"qualcomm.8909.a8", "35", "A8_8909 /dev/ttyHSL1 /dev/ttyMT0"},
         {"qualcomm.8953.p80", "35", "P80_8953 /dev/ttyHSL0 /dev/ttyHSL0"},
         {"qualcomm.8953.p80", "28", "P80_8953_90 /dev/ttyMSM2 /dev/ttyMSM1"},
         {"qualcomm.8953.h100q", "35", "H100_8953 /dev/ttyHSL0 /dev/ttyHSL0"},
         {"qualcomm.8953.c66", "35", "C66_8953 /dev/ttyHS0 /dev/ttyHS0"},
         {"qualcomm.smd450.c66", "28", "C66_SMD450_90 /dev/ttyMSM1 /dev/ttyMT0"},
         {"qualcomm.smd450.c66", "35", "C66 /dev/ttyMT3 /dev/ttyMT0"},
         {"qualcomm.smd450.p80", "35", "P80_SMD450 /dev/ttyHSL0 /dev/ttyHSL0"}};
      for (String[] row : rows) {
         // An empty Build.DISPLAY leaves only ro.cw.model and the API level to decide each row.
         load("", row[0], Integer.parseInt(row[1]));
         assertEquals(row[0] + " at " + row[1], row[2], profile());
      }
   }

   @Test
   public void buildDisplayFallbackInOrder() throws Exception {
      // With no ro.cw.model, order matters where patterns overlap: c4000_40506582 contains
      // 40506582 yet is expected as C4000_6577, 6735_6000_100 as C6000_6735 not H100_6735, and an
      // unmatched value as C4000_6735.
      String[][] rows = {
         {"c4000_40506582", "C4000_6577 /dev/ttyMT3 /dev/ttyMT0"},
         {"40006577", "C4000_6577 /dev/ttyMT3 /dev/ttyMT0"},
         {"40006582", "C4000_6582 /dev/ttyMT3 /dev/ttyMT0"},
         {"40506582", "C4050_6582 /dev/ttyMT3 /dev/ttyMT0"},
         {"40508909", "C4050_8909 /dev/ttyHSL1 /dev/ttyHSL1"},
         {"60008909", "C6000_8909 /dev/ttyHSL1 /dev/ttyHSL1"},
         {"6735_6000_100", "C6000_6735 /dev/ttyMT2 /dev/ttyMT0"},
         {"6735_100", "H100_6735 /dev/ttyMT3 /dev/ttyMT0"},
         {"6735_72_70s", "C72_6735 /dev/ttyMT3 /dev/ttyMT3"},
         {"6735_70E", "C70_6735 /dev/ttyMT3 /dev/ttyMT3"},
         {"20151118", "C4050_8909 /dev/ttyHSL1 /dev/ttyHSL1"},
         {"other", "C4000_6735 /dev/ttyMT3 /dev/ttyMT0"}};
      for (String[] row : rows) {
         load(row[0], "", 35);
         assertEquals(row[0], row[1], profile());
      }
   }

   @Test
   public void portsThatOnlySomeModelsSet() throws Exception {
      // C71_6763 puts both scanners on /dev/ttyMT0, where C72_6735 uses /dev/ttyMT3.
      load("mtk.6763.c71");
      assertEquals("C71_6763 /dev/ttyMT0 9600", describe(DeviceConfiguration.builder1DConfiguration()));
      assertEquals("C71_6763 /dev/ttyMT0 9600", describe(DeviceConfiguration.builder2DConfiguration()));
      load("mtk.6735.c6000");
      // On C6000_6735 the 2D scanner runs at 115200 baud, not the 9600 that C72_6735 and C71_6763
      // use.
      assertEquals("C6000_6735 /dev/ttyMT2 115200", describe(DeviceConfiguration.builder2DConfiguration()));
      load("", "qualcomm.8953.p80", 28);
      // At API 28 the UHF port differs from the general port: /dev/ttyMSM2 on P80_8953_90, and
      // /dev/ttyHS0 on C66_SMD450_90, whose general port is /dev/ttyMSM1.
      assertEquals("P80_8953_90 /dev/ttyMSM2 115200", describe(DeviceConfiguration.builderUHFConfiguration()));
      load("", "qualcomm.smd450.c66", 28);
      assertEquals("C66_SMD450_90 /dev/ttyHS0 115200", describe(DeviceConfiguration.builderUHFConfiguration()));
      // With prefix other and chip 0, the model is expected to be just the upper-cased third part,
      // CJ6008909, with BD on /dev/ttyMT3 rather than /dev/ttyMT1.
      load("other.0.cj6008909");
      assertEquals("CJ6008909 /dev/ttyMT3 9600", describe(DeviceConfiguration.builderBDConfiguration()));
   }
}
