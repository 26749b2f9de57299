/*
 * Unchecked exception that carries a non-success Response and uses that response's info text as
 * its message.
 */
package im.yon.playtask.api;

public class ApiException extends RuntimeException {
    public Response getResponse() {
        return response;
    }

    private Response response;

    public ApiException(Response response) {
        super(response.getInfo());
        this.response = response;
    }
}
