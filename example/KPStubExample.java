// Stand-in for the host: loads a class through KPStub and prints it, its jar and the ISO-8859-1 bytes of a text.
public final class KPStubExample {

	public static void main(String[] args) {
		try {
			Class clazz = KPStub.load(args[0], args[1]);
			System.out.println(clazz.getName() + " from " + clazz.getProtectionDomain().getCodeSource().getLocation());
			for (byte b : KPStub.toIsoBytes(args[2]))
				System.out.print(String.format("%02x ", b));
			System.out.println();
		} catch (Throwable ex) {
			System.out.print(KPStub.getExceptionDetails(ex));
			System.exit(1);
		}
	}
}
