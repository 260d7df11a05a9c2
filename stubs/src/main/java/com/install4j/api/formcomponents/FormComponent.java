// Stand-in for the install4j installer runtime API (the host program, not rebuilt),
// written from its callers in 001_part (I4jScript_Internal_4, I4jScript_Internal_6),
// not recalled from the maker's code.
// The form component the installer hands to a script; the scripts call none of its members.
package com.install4j.api.formcomponents;

public class FormComponent {
}
