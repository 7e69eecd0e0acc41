// Stand-in for the Firebase SDK's Firebase object: not the real SDK; the receiver of the
// remoteConfig and storage extension properties.
package com.google.firebase

object Firebase
