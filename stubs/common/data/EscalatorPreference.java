// Stand-in for the maker's shared library (not available): how occupants choose between escalators and stairs.
package common.data;

public enum EscalatorPreference {
    NO_PREFERENCE("No preference"), PREFER_ESCALATORS("Prefer escalators"), AVOID_ESCALATORS("Avoid escalators");

    public final String name;

    EscalatorPreference(String name) {
        this.name = name;
    }
}
