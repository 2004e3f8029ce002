#!/bin/bash
# aapt.sh AAR_DIR APP_PACKAGE VERSION_CODE VERSION_NAME UPDATE_CHANNEL
# Links src/main/res plus the res/ of every unzipped AAR (overlay) against Debian's framework-res.apk (API 29):
# writes R.java for the app package and for every library package (--extra-packages) to target/generated-sources/r,
# the resource table + manifest to target/resources.ap_, BuildConfig.java, and test_config.properties for Robolectric.
# LIB_RES=0 links the app's own res only; SKIP_RES="artifactId ..." leaves those libraries' res out;
# ONLY_RES="artifactId ..." takes only those libraries' res.
set -euo pipefail
cd "$(dirname "$0")"
AAR=$1; PKG=$2; MAIN=$PWD/../src/main
OUT=target/generated-sources/r
rm -rf "$OUT"; mkdir -p "$OUT" target/generated-test-resources/com/android/tools
RES=(-S "$MAIN/res")
EXTRA=()
if [ "${LIB_RES:-1}" = 1 ]; then
  for d in $(ls -d "$AAR"/*/* | sort); do
    [ -s "$d/R.txt" ] || continue
    case " ${SKIP_RES:-} " in *" $(basename "$d") "*) continue;; esac
    if [ -n "${ONLY_RES:-}" ]; then case " $ONLY_RES " in *" $(basename "$d") "*) ;; *) continue;; esac; fi
    if [ -d "$d/res" ]; then
      # copy the library's res and rewrite what Debian's aapt (v1, API 29) cannot read
      L=target/lib-res/$(basename "$(dirname "$d")")/$(basename "$d")
      rm -rf "$L"; mkdir -p "$L"; cp -r "$d/res" "$L/"
      find "$L/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
      # attributes newer than framework-res (API 29): drop them from styleables and from styles/selectors
      for a in ${NEW_ATTRS:-lStar}; do
        find "$L/res" -name '*.xml' -exec sed -i -E "s#<attr name=\"android:$a\"[^>]*/>##g; s#<item name=\"android:$a\">[^<]*</item>##g; s#android:$a=\"[^\"]*\"##g" {} +
      done
      RES+=(-S "$L/res")
    fi
    EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
fi
EXTRA_ARG=()
[ ${#EXTRA[@]} -gt 0 ] && EXTRA_ARG=(--extra-packages "$(IFS=:; echo "${EXTRA[*]}")")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MAIN/AndroidManifest.xml" "${RES[@]}" "${EXTRA_ARG[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$OUT" -F target/resources.ap_
set +x
mkdir -p "$OUT/${PKG//.//}"
cat > "$OUT/${PKG//.//}/BuildConfig.java" <<J
package $PKG;

public final class BuildConfig {
  public static final String APPLICATION_ID = "$PKG";
  public static final int VERSION_CODE = $3;
  public static final String VERSION_NAME = "$4";
  public static final String UPDATE_CHANNEL = "$5";
}
J
[ "${NO_TEST_CONFIG:-0}" = 1 ] && exit 0
cat > target/generated-test-resources/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$MAIN/AndroidManifest.xml
android_custom_package=$PKG
P
