// Stands in for the host's injection annotation: the node fills the field with the actor of that name.
package onight.tfw.ntrans.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ActorRequire {
	String name();

	String scope() default "global";
}
