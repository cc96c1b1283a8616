package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model class lives in: the app database (one for the whole app) or the
 * database of the selected event. A model class without the annotation lives in the event database.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext {

    enum DBContextType {
        APP,
        EVENT
    }

    DBContextType value() default DBContextType.EVENT;
}
