package co.melnoria.e57.structs;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;

/**
 * The E57Foundation response struct contains the numeric error code
 * for the foundation operation. 
 *
 * Should the operation end up in an error condition the returned string
 * will contain an error message describing the condition. 
 */
public final class Response extends Structure {
	
	/**
	 * 0 if no error occurred, or negative numeric error code.
	 */
	private Int32 code = new Int32();
	
	/**
	 * Error message string or NULL.
	 */
	private AnsiString message = new AnsiString();
	
	public Response() {
		// The message is registered through a Pointer, so the native struct holds the 32-bit code
		// followed by a pointer to the text, not the characters themselves.
		init(new Parameter[] { 
				code, 
				new Pointer(message)
		}, (short) 8);	
	}

	/**
	 * @return the code
	 * 0 if no error occurred, or negative numeric error code.
	 */
	public final int getCode() {
		// The long from the wrapper is narrowed without loss because the member is 32 bits.
		return (int) code.getValue();
	}

	/**
	 * @return the message
	 * Error message string or NULL.
	 */
	public final String getMessage() {
		return message.getValue();
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Response [");
        builder.append((this.code != null) ? "code=" + this.code + ", " : "");
        builder.append((this.message != null) ? "message=" + this.message : "");
        builder.append("]");
        return builder.toString();
    }
}
