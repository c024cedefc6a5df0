// Stand-in for Expo's Record and Field (expo.modules.kotlin.records): a JS object whose keys set
// the @Field properties.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
