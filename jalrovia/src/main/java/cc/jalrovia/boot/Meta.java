/*
 * Constants for the launcher's name, the version string used in update checks, and the window
 * title.
 */
package cc.jalrovia.boot;

/** 启动器的名字、版本和窗口标题。 */
public final class Meta {
    public static final String NAME = "OMCL";
    public static final String VERSION = "0.5.20";
    /** 启动器自己的窗口标题。 */
    public static final String TITLE = "Lantern Crew 启动器";
}
