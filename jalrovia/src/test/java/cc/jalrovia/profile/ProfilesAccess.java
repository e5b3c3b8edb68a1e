package cc.jalrovia.profile;

/** Lets tests in other packages read the builtin profile. */
public final class ProfilesAccess {
    public static String builtin() {
        return Profiles.BUILTIN;
    }
}
