// Stand-in for de.innosystec.unrar.exception.RarException (java-unrar): carries a served junrar 0.7 RarException.
package de.innosystec.unrar.exception;

public class RarException extends Exception {
	private static final long serialVersionUID = 1L;

	public RarException(com.github.junrar.exception.RarException cause) {
		super(cause);
	}
}
