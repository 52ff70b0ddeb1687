#!/usr/bin/env bash
# The build's resources step (run by Maven in generate-sources): unpacks the AARs that
# copy-dependencies put in target/aars, puts their classes beside the app's, compiles
# src/main/res with the AARs' res/ into the resource APK that Robolectric loads, checks the
# table against the committed R.java, and makes the stub servers' TLS material.
set -euo pipefail
T=${1:-target}
A=$T/aars
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/test-config/com/android/tools"

res=(-S src/main/res)
pkgs=()
for aar in "$A"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name=…/> tag.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt 1, on API 29's framework-res, knows no foregroundServiceType="specialUse": it gets a copy
# without that attribute; Robolectric reads the real manifest (test_config.properties below).
mkdir -p "$T/aapt-manifest"
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/aapt-manifest/AndroidManifest.xml"
gen=$T/aapt-r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$T/aapt-manifest/AndroidManifest.xml" "${res[@]}" -I "$FW" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"

# The library packages' R classes are compiled; the app's own R.java stays the committed one.
rm -rf "$T/generated-sources/aapt"; cp -r "$gen" "$T/generated-sources/aapt"
rm -f "$T/generated-sources/aapt/com/mivitia/app/R.java"

# Every value in the committed R.java must be the compiled table's.
fields() { sed -n 's/.*class \([a-z]*\) .*/C \1/p; s/.* int \([A-Za-z_0-9]*\) *= *\(0x[0-9a-f]*\);.*/\1=\2/p' "$1" |
  awk '$1 == "C" { t = $2; next } { print t "." $0 }' | sort; }
missing=$(comm -23 <(fields src/main/java/com/mivitia/app/R.java) <(fields "$gen/com/mivitia/app/R.java"))
if [ -n "$missing" ]; then echo "R.java disagrees with the compiled resources: $missing" >&2; exit 1; fi

cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.mivitia.app
PROPS

# The invite download host's certificate and the trust store the JVM is given for it.
if [ ! -f "$T/stub-trust.p12" ]; then
  keytool -genkeypair -keystore "$T/stub-host.p12" -storetype PKCS12 -storepass changeit -alias host \
    -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=get.acme.example \
    -ext SAN=dns:get.acme.example,dns:get.c.acme.example >/dev/null 2>&1
  keytool -exportcert -keystore "$T/stub-host.p12" -storepass changeit -alias host -file "$T/stub-host.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$T/stub-trust.p12" -storetype PKCS12 -storepass changeit \
    -alias host -file "$T/stub-host.crt" >/dev/null 2>&1
fi
# Names that the stubs answer for, pointed at this machine.
printf '127.0.0.1 localhost get.acme.example get.c.acme.example\n' > "$T/stub-hosts"
