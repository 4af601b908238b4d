/*
 * Describes one root-detection finding as a numeric code plus a readable message. The predefined
 * instances use codes 101 to 110, one per kind of check. toString prints both fields, for example
 * "Code: 105 Message: SU binary". Instances are Serializable, and nothing in this class changes
 * code or message after construction.
 */
package app.root.check;

import java.io.Serializable;

public class RootCheckResult implements Serializable {

    public static RootCheckResult ROOT_MANAGEMENT_APPS = new RootCheckResult(101, "Root management apps");
    public static RootCheckResult DANGEROUS_APPS = new RootCheckResult(102, "Potentially dangerous apps");
    public static RootCheckResult TEST_KEYS = new RootCheckResult(103, "Test keys");
    public static RootCheckResult BUSYBOX_BINARY = new RootCheckResult(104, "BusyBox binary");
    public static RootCheckResult SU_BINARY = new RootCheckResult(105, "SU binary");
    public static RootCheckResult SU_EXISTS = new RootCheckResult(106, "SU exists");
    public static RootCheckResult RW_PATHS = new RootCheckResult(107, "RW paths");
    public static RootCheckResult DANGEROUS_PROPS = new RootCheckResult(108, "Dangerous props");
    public static RootCheckResult ROOT_NATIVE = new RootCheckResult(109, "Root native");
    public static RootCheckResult ROOT_CLOAKING_APPS = new RootCheckResult(110, "Root cloaking apps");

    private int code;
    private String message;
    /**
     * Leaves code at 0 and message null, so toString then prints "Code: 0 Message: null".
     */
    public RootCheckResult(){

    }
    public RootCheckResult(int code, String message){
        this.code = code;
        this.message = message;
    }
    public int getCode() {
        return code;
    }
    public String getMessage() {
        return message;
    }

    @Override
    public String toString(){
        return "Code: " + getCode() + " Message: " + getMessage();
    }
}
