// Android build steps for Maven (run by gmavenplus-plugin, see pom.xml).
// step "dependencies": adds every artifact of deps.txt with its real type and no transitive resolution
//   (AndroidX POMs name their AARs without <type>aar</type>).
// step "android": unpacks the AARs' classes onto the class paths, makes the libraries' R classes with
//   Debian's aapt, and tells Robolectric where the manifest and resources are.
import java.util.zip.ZipFile
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion

def base = project.basedir
def target = new File(project.build.directory)

if (step == 'dependencies') {
    new File(base, 'deps.txt').eachLine { line ->
        if (!line.trim()) return
        def (g, a, v, t, s) = line.trim().split(':')
        def d = new Dependency(groupId: g, artifactId: a, version: v, type: t, scope: s)
        d.addExclusion(new Exclusion(groupId: '*', artifactId: '*'))
        project.dependencies.add(d)
    }
    project.dependencyArtifacts = null   // resolve again with the added dependencies
    return
}

// Writes the entries of a zip stream that keep accepts under dest.
def unzip = { InputStream input, File dest, Closure keep = { true } ->
    def jin = new java.util.zip.ZipInputStream(input)
    for (def e = jin.nextEntry; e != null; e = jin.nextEntry) {
        if (!keep(e.name)) continue
        def out = new File(dest, e.name)
        if (e.isDirectory()) { out.mkdirs(); continue }
        out.parentFile.mkdirs()
        out.withOutputStream { it << jin }
    }
}

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { art ->
    def zip = new ZipFile(art.file)
    def test = art.scope == 'test'
    def classes = new File(project.build.directory, test ? 'test-classes' : 'classes')
    zip.entries().each { e ->
        if (e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar')))
            unzip(zip.getInputStream(e), classes)
    }
    if (!test) {
        def dir = new File(target, "aar/${art.groupId}.${art.artifactId}")
        art.file.withInputStream { unzip(it, dir) { String name -> name.startsWith('res/') } }
        def res = new File(dir, 'res')
        if (res.exists()) {
            // aapt v1 knows neither <id name=".."/> nor API 31's android:lStar
            res.eachFileRecurse { f ->
                if (!f.name.endsWith('.xml')) return
                def txt = f.text
                def fixed = txt.replaceAll(/<id name=/, '<item type="id" name=')
                               .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                if (fixed != txt) f.text = fixed
            }
            resDirs << res.path
        }
        def manifest = zip.getEntry('AndroidManifest.xml')
        if (manifest) packages << (zip.getInputStream(manifest).text =~ /package="([^"]+)"/)[0][1]
    }
    zip.close()
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "$base/src/main/AndroidManifest.xml", '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it] }
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk',
        '--extra-packages', packages.unique().join(':'),
        '-J', rDir.path, '-F', "$target/resources.ap_"]
def proc = cmd.execute()
proc.consumeProcessOutput(System.out, System.err)
if (proc.waitFor() != 0) throw new IllegalStateException('aapt failed')

// The app keeps its committed R.java; the libraries get the lStar index back.
new File(rDir, 'com/quaronia/driver/R.java').delete()
rDir.eachFileRecurse { f ->
    if (f.name != 'R.java') return
    def txt = f.text
    def m = txt =~ /public static final int ColorStateListItem_lStar\s*=\s*(\d+);/
    if (m.find()) f.text = txt.replaceFirst(/(public static final int ColorStateListItem_lStar)/,
        "public static final int ColorStateListItem_android_lStar = ${m.group(1)};\n        \$1")
}
project.addCompileSourceRoot(rDir.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quaronia.driver
"""
