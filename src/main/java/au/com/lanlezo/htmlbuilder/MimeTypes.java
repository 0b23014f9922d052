/*
 * Groups MIME type string constants. With SOURCE retention, the annotation is discarded at compile
 * time.
 */
package au.com.lanlezo.htmlbuilder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MimeTypes {
    String ALL = "*/*";
    String TEXT_HTML = "text/html";
    String TEXT_PLAIN = "text/plain";
}
