package com.raldanor.common.environment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Facts about the host the server runs on, found once at start.
 */
public class RaldaNorContext {

    private final boolean runningOnEc2;

    public RaldaNorContext() {
        runningOnEc2 = read("/sys/devices/virtual/dmi/id/sys_vendor").contains("Amazon EC2")
                || read("/sys/hypervisor/uuid").toLowerCase().startsWith("ec2");
    }

    /**
     * @return true on an Amazon EC2 instance (DMI vendor, or Xen hypervisor id)
     */
    public boolean isRunningOnEc2() {
        return runningOnEc2;
    }

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file))).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
