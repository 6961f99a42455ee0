// Stand-in (stubs/) for the maker's permission helper, which no registry serves: marks a
// method that Ask calls when the permission named by value() is denied.
package com.zenrovia.ask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AskDenied {
    String value();
}
