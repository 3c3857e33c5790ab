package co.melnoria.components.response;

/**
 * Code 0 means success (the int default) and 12 marks a failure; launch uses the code as the
 * process exit status.
 */
public class Response {
  protected int code;
  protected String message;
  protected String error;
  protected long elapsed;

  public int getCode() {
    return this.code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMessage() {
    return this.message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getError() {
    return this.error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public long getElapsed() {
    return this.elapsed;
  }

  public void setElapsed(long elapsed) {
    this.elapsed = elapsed;
  }

  public static Response ok() {
    return new Response();
  }

  public static Response ko(String message, String error) {
    Response response = Response.ko(message);
    response.error = error;
    return response;
  }

  public static Response ko(String message) {
    Response response = new Response();
    response.code = 12;
    response.message = message;
    return response;
  }

  /**
   * cls needs a no-arg constructor reachable by reflection; any failure is wrapped in
   * RuntimeException.
   */
  public static <R extends Response> R ok(Class<R> cls) {
    try {
      return cls.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static <R extends Response> R ko(String message, Class<R> cls) {
    // Built through ok(cls), so subclass fields keep their constructor defaults.
    R response = Response.ok(cls);
    response.code = 12;
    response.message = message;
    return response;
  }

  public static <R extends Response> R ko(String message, String error, Class<R> cls) {
    R response = Response.ko(message, cls);
    response.error = error;
    return response;
  }

  @Override
  public String toString() {
    // Null message and error are left out of the text.
    return new StringBuilder().append("Response [code=").append(this.code).append(", ")
        .append((this.message != null ? new StringBuilder().append("message=").append(this.message).append(", ").toString() : "")).append((this.error != null ? new StringBuilder().append("error=").append(this.error).append(", ").toString() : ""))
        .append("elapsed=").append(this.elapsed).append("]").toString();
  }
}
