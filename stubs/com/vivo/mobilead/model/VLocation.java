// Stand-in for the vivo ad SDK (an ad service, not rebuilt): location type.
package com.vivo.mobilead.model;

public class VLocation {
}
