/*
 * Plain JUnit checks for two HTTP helper types: the text that HttpStatusCodeException builds from
 * a status code and an optional message, and the default content type and null rules of
 * MultipartParam.
 */
package evvirel.commons.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HttpHelpersTest {

    @Test
    public void statusCodeExceptionText() {
        HttpStatusCodeException notFound = new HttpStatusCodeException(404, "Not Found");
        // The message comes first and the code follows in brackets; toString puts the class name
        // and a colon in front.
        assertEquals("Not Found[status code:404]", notFound.getStatusCodeAndMessage());
        assertEquals(HttpStatusCodeException.class.getName() + ": Not Found[status code:404]", notFound.toString());
        // Without a message, the text is just the bracketed code.
        assertEquals("[status code:500]", new HttpStatusCodeException(500).getStatusCodeAndMessage());
    }

    @Test
    public void multipartParamRules() {
        InputStream value = new ByteArrayInputStream(new byte[1]);
        MultipartParam file = new MultipartParam("f", value, "a.bin");
        // A stream part with a file name defaults to application/octet-stream; setContentType
        // returns the param, so calls can be chained.
        assertEquals("application/octet-stream", file.getContentType());
        assertEquals("text/plain", file.setContentType("text/plain").getContentType());
        // A null content type, name, stream or file name must each throw NullPointerException.
        Runnable[] rejected = {
            () -> file.setContentType(null),
            () -> new MultipartParam(null, value),
            () -> new MultipartParam("f", (InputStream) null),
            () -> new MultipartParam("f", value, null),
        };
        for (Runnable call : rejected) {
            try {
                call.run();
                fail();
            } catch (NullPointerException expected) {
            }
        }
    }
}
