// Stand-in for the host program's API, which cannot be had: the host's own service, whose presence
// the bundle waits for before it starts its server. Nothing of it is called.
package kz.gov.quaberex.osgi.layer.api;

public interface NCALayerService {
}
