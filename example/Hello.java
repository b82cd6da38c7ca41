/** The smallest application to launch: prints the arguments it is given. */
public class Hello {
    public static void main(String[] args) {
        // Arguments that hold spaces print the same as several separate arguments.
        System.out.println("Hello, launched with " + args.length + " args: " + String.join(" ", args));
    }
}
