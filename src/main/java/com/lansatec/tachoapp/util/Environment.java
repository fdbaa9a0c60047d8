package com.lansatec.tachoapp.util;

public class Environment {

    public boolean isWindowsOs() {
        return checkOsType("Windows");
    }

    public boolean isMacOsX() {
        return checkOsType("Mac OS X");
    }

    public String getWorkingDir() {
        return System.getProperty("user.dir");
    }

    public String getUserHomeDir() {
        return System.getProperty("user.home");
    }

    public String getOs() {
        return System.getProperty("os.name");
    }

    private boolean checkOsType(String type) {
        var os = getOs();
        // A missing os.name property gives false instead of throwing.
        return os != null && os.startsWith(type);
    }
}
