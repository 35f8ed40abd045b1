// Stand-in for the graphics framework's annotation (ilog.views.util.annotation.NoWarning) that
// marks a call a code checker should not warn about; it has no effect at run time.
package ilog.views.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NoWarning
{
  String value();
}
