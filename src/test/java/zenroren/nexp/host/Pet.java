package zenroren.nexp.host;

import java.util.List;

/** A host object for the tests: bean and plain accessors, overloads, a char result. */
public class Pet {
    private String name;
    private int age;
    private Pet friend;
    private int touches;

    public Pet(String name, int age) {
        this.name = name;
        this.age = age;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public int age() { return age; }

    public void age(int age) { this.age = age; }

    public boolean isOld() { return age > 10; }

    public Pet friend() { return friend; }

    public void setFriend(Pet friend) { this.friend = friend; }

    public char initial() { return name.charAt(0); }

    public String which(double d) { return "double"; }

    public String which(int i) { return "int"; }

    public String which(Object o) { return "object"; }

    /** Counts its calls, so a test sees whether an argument was evaluated. */
    public int touch() { return ++touches; }

    public int touches() { return touches; }

    public List<String> tags() { return List.of("a"); }

    public static Pet make() { return new Pet("made", 0); }
}
