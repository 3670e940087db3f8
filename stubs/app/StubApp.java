// Stand-in for a host's application: one class for the example to load from its jar.
public class StubApp {
}
