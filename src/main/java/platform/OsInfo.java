package platform;

/** The operating system part of the diagnostics report: API level (Integer) and CPU arch (String). */
public class OsInfo {
    public final Integer apiLevel;
    public final String arch;

    public OsInfo(Integer apiLevel, String arch) {
        this.apiLevel = apiLevel;
        this.arch = arch;
    }
}
