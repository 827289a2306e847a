#!/usr/bin/env bash
# Generate R.java for every AAR package, and a resources .ap_, with Debian's aapt (v1).
# Needs: apt-get install -y aapt android-framework-res ; android-libs built (target/aar/*/res).
# usage: aapt-r.sh AAR_DIR MANIFEST OUT_DIR [APP_RES_DIR]
set -euo pipefail
AAR_DIR=$1; MANIFEST=$2; OUT=$3; APP_RES=${4:-}
FW=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29) framework resources
rm -rf "$OUT"; mkdir -p "$OUT/res" "$OUT/gen"
# aapt wants that exact file name; android:localeConfig (API 33) is absent from the API-29 framework-res
sed -E 's#[[:space:]]*android:localeConfig="[^"]*"##' "$MANIFEST" > "$OUT/AndroidManifest.xml"
S=(); PKGS=()
[ -n "$APP_RES" ] && S+=(-S "$APP_RES")
for d in "$AAR_DIR"/*/; do
  name=$(basename "$d")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$OUT/res/$name"
  S+=(-S "$OUT/res/$name"); PKGS+=("$pkg")
done
# aapt v1 does not know aapt2's <id name=".."/> shorthand, nor android:lStar (API 31, absent from API-29 framework-res)
find "$OUT/res" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' -e '/<item name="android:lStar">/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$OUT/AndroidManifest.xml" "${S[@]}" -I "$FW" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" \
  -J "$OUT/gen" -F "$OUT/resources.ap_"
# the app's own R.java (src/main/java, its ids pinned by res/values/public.xml) and the
# androidx/recyclerview/R.java kept there stand in place of the generated ones
rm -f "$OUT/gen/com/ixrotra/actionmoments/R.java" "$OUT/gen/androidx/recyclerview/R.java"
echo "R.java files: $(find "$OUT/gen" -name R.java | wc -l); $(unzip -l "$OUT/resources.ap_" | tail -1)"
