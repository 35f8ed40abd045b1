/*
 * Wraps an integer token code; tokenFrom reuses one shared instance, overwriting its code on each
 * call.
 */
package ilog.views.maps.format.midmif;

final
class MIFToken {

	public MIFToken(int t) {
		token = t;
	}

	public int token;

	@Override
	public String toString() {
		return "Token #" + token;
	}

	private static MIFToken shared = new MIFToken(0);

	public static final MIFToken tokenFrom(int token) {
		shared.token = token;
		return shared;
	}
}
