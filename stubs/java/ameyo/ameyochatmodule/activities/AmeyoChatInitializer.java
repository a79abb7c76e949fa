/*
 * Stand-in for the live chat SDK's AmeyoChatInitializer (ameyo.ameyochatmodule.activities), a
 * vendor library that no registry serves. Only what the app calls: addAmeyoProperties(name, phone,
 * email), which keeps the customer's details for the next AmeyoChat.open.
 */
package ameyo.ameyochatmodule.activities;

public class AmeyoChatInitializer {
    static String name;
    static String phone;
    static String email;

    public static void addAmeyoProperties(String name, String phone, String email) {
        AmeyoChatInitializer.name = name;
        AmeyoChatInitializer.phone = phone;
        AmeyoChatInitializer.email = email;
    }
}
