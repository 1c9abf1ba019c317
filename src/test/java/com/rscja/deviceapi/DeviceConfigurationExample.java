/*
 * Runs DeviceConfiguration once on the emulated device and prints what it works out. When the
 * model property is set, it first writes that model into PDAConfig.txt in the emulated external
 * storage. It then prints the model, the platform, and each peripheral builder's device name, port
 * and baud rate. Each value is printed on its own line.
 */
package com.rscja.deviceapi;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: calls the library as an app would, on the device that Robolectric stands
 * in for, and prints what it works out. Run it with
 * mvn -B -q test -Dtest=DeviceConfigurationExample -Dmodel=mtk.6763.c71
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigurationExample {
   @Test
   public void printConfiguration() throws Exception {
      // The device's part: PDAConfig.txt, written before DeviceConfiguration is first touched.
      String model = System.getProperty("model", "");
      // An empty property skips the file, so the model comes only from the other inputs
      // DeviceConfiguration reads.
      if (!model.isEmpty()) {
         File config = new File(Environment.getExternalStorageDirectory(), "PDAConfig.txt");
         // The file holds a single model= line, and writeString replaces any content already
         // there.
         Files.writeString(config.toPath(), "model=" + model + "\n");
      }

      System.out.println("getModel: " + DeviceConfiguration.getModel());
      System.out.println("getPlatform: " + DeviceConfiguration.getPlatform());
      // Every builder is declared to throw ConfigurationException, which is why the test method
      // declares throws Exception.
      print("builder1DConfiguration", DeviceConfiguration.builder1DConfiguration());
      print("builder2DConfiguration", DeviceConfiguration.builder2DConfiguration());
      print("builderRFIDConfiguration", DeviceConfiguration.builderRFIDConfiguration());
      print("builderUHFConfiguration", DeviceConfiguration.builderUHFConfiguration());
      print("builderPrinterConfiguration", DeviceConfiguration.builderPrinterConfiguration());
      print("builderFingerprintConfiguration", DeviceConfiguration.builderFingerprintConfiguration());
      print("builderLFConfiguration", DeviceConfiguration.builderLFConfiguration());
      print("builderBDConfiguration", DeviceConfiguration.builderBDConfiguration());
      print("builderInfraredConfiguration", DeviceConfiguration.builderInfraredConfiguration());
      print("builderDefaultConfiguration", DeviceConfiguration.builderDefaultConfiguration());
   }

   private static void print(String builder, DeviceConfiguration c) {
      // Prints name, port and baud rate separated by spaces, the same format
      // DeviceConfigurationTest's describe uses for its asserts.
      System.out.println(builder + ": " + c.getDeviceName() + " " + c.getUart() + " " + c.getBaudrate());
   }
}
