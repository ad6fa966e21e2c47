#!/usr/bin/env python3
"""Build step between Maven and aapt (Debian's aapt v1): puts the AARs' classes on the class paths,
links src/main/res with the AARs' res into the APK that Robolectric loads, writes the libraries' R
sources, and fails when aapt gives a pinned id of R.java another number. Usage: android_res.py TARGET"""
import os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
base = os.path.dirname(os.path.abspath(__file__))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def aars(kind):
    d = os.path.join(target, 'aar', kind)
    return sorted(os.path.join(d, f) for f in os.listdir(d) if f.endswith('.aar')) if os.path.isdir(d) else []


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar = os.path.join(target, 'aar', 'jar.tmp')
                with open(jar, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for e in j.namelist():
                        if e.endswith('/') or e.endswith('module-info.class') or re.match(r'META-INF/.*\.(SF|RSA|DSA|MF)$', e):
                            continue
                        j.extract(e, into)


def unpack_res(aar, into):
    """The AAR's res and manifest, with what aapt v1 can't read rewritten."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if (name.startswith('res/') and not name.endswith('/')) or name == 'AndroidManifest.xml':
                data = z.read(name)
                if name.endswith('.xml'):
                    text = data.decode('utf-8')
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
                    data = text.encode('utf-8')
                path = os.path.join(into, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(data)


main, every = aars('main'), aars('all')
main_names = {os.path.basename(a) for a in main}
test_only = [a for a in every if os.path.basename(a) not in main_names]
classes, test_classes = os.path.join(target, 'classes'), os.path.join(target, 'test-classes')
stamp = os.path.join(target, 'aar', 'unpacked')
if not os.path.exists(stamp):
    for a in main:
        unpack_classes(a, classes)
    for a in test_only:
        unpack_classes(a, test_classes)
    res_root = os.path.join(target, 'aar', 'res')
    shutil.rmtree(res_root, ignore_errors=True)
    for a in every:
        unpack_res(a, os.path.join(res_root, os.path.basename(a)[:-4]))
    open(stamp, 'w').close()

# Manifest: the app's, with the libraries' activities (ui-test-manifest's ComponentActivity for createComposeRule).
res_root = os.path.join(target, 'aar', 'res')
libs = [os.path.join(res_root, d) for d in sorted(os.listdir(res_root))]
manifest = open(os.path.join(base, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
packages, extra = [], ''
for lib in libs:
    m = os.path.join(lib, 'AndroidManifest.xml')
    if not os.path.exists(m):
        continue
    text = open(m, encoding='utf-8').read()
    pkg = re.search(r'package="([^"]+)"', text).group(1)
    if os.path.isdir(os.path.join(lib, 'res')) and pkg not in packages:
        packages.append(pkg)
    for activity in re.findall(r'<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>', text, re.S):
        extra += re.sub(r'\s+tools:\w+="[^"]*"', '', activity) + '\n'
merged = os.path.join(target, 'AndroidManifest.xml')
with open(merged, 'w', encoding='utf-8') as f:
    f.write(manifest.replace('</application>', extra + '</application>', 1))

gen, apk = os.path.join(target, 'generated-sources', 'r'), os.path.join(target, 'app.apk')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', merged, '-I', FRAMEWORK,
       '-S', os.path.join(base, 'src/main/res')]
for lib in libs:
    if os.path.isdir(os.path.join(lib, 'res')):
        cmd += ['-S', os.path.join(lib, 'res')]
if os.path.isdir(os.path.join(base, 'src/main/assets')):
    cmd += ['-A', os.path.join(base, 'src/main/assets')]
cmd += ['-m', '-J', gen, '--extra-packages', ':'.join(packages), '--output-text-symbols', target, '-F', apk]
subprocess.run(cmd, check=True)
shutil.rmtree(os.path.join(gen, 'app', 'velletra'))  # the app keeps its hand-written R.java

# Every pinned id of R.java must be the number aapt gave it.
linked = {}
for line in open(os.path.join(target, 'R.txt'), encoding='utf-8'):
    parts = line.split()
    if parts[0] == 'int':
        linked[(parts[1], parts[2])] = int(parts[3], 16)
pinned, kind, wrong = 0, None, []
for line in open(os.path.join(base, 'src/main/java/app/velletra/R.java'), encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
    m = re.search(r'int (\w+) = (0x[0-9a-fA-F]+);', line)
    if m:
        pinned += 1
        if linked.get((kind, m.group(1))) != int(m.group(2), 16):
            wrong.append(f'{kind}.{m.group(1)}: R.java {m.group(2)}, aapt {hex(linked.get((kind, m.group(1)), 0))}')
if wrong:
    sys.exit('aapt gave pinned ids other numbers:\n  ' + '\n  '.join(wrong))

config = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={os.path.abspath(merged)}\nandroid_resource_apk={os.path.abspath(apk)}\n'
            'android_custom_package=app.velletra\n')
print(f'android_res: {len(main)} + {len(test_only)} AARs, {pinned} pinned ids as in R.java')
