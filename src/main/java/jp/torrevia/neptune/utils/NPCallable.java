package jp.torrevia.neptune.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 　Unity側から呼び出されるメソッドに付けるアノテーション
 */
@Target(ElementType.METHOD)
public @interface NPCallable {
}
