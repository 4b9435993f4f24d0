/*
 * The socket to the game's server behind GameLogicActivity's natives.
 * Wire format, one text line a packet:
 *   app -> server: "<up> <right> <slideDir>\n"  (two decimals, then 0, 1 or 2)
 *   server -> app: "<up> <right>\n"             (the water force)
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int sock = -1;
static char line[256]; /* received bytes not yet handed on */
static size_t lineLength = 0;
/* A paused GameView's network thread may still be in recvData when resume starts the next one. */
static pthread_mutex_t lineLock = PTHREAD_MUTEX_INITIALIZER;

/* Opens a TCP connection to IP:port, replacing the earlier one; 0 on success. */
JNIEXPORT jint JNICALL
Java_tum_tsunami_icewave_GameLogicActivity_createConnection(JNIEnv *env, jobject self, jstring ip, jstring port) {
    if (ip == NULL || port == NULL)
        return -1;
    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *service = (*env)->GetStringUTFChars(env, port, NULL);
    struct addrinfo hints, *addresses = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (*host != '\0' && *service != '\0' && getaddrinfo(host, service, &hints, &addresses) == 0) {
        for (struct addrinfo *a = addresses; a != NULL && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(addresses);
    }
    (*env)->ReleaseStringUTFChars(env, ip, host);
    (*env)->ReleaseStringUTFChars(env, port, service);
    if (fd < 0)
        return -1;
    int old = sock;
    sock = fd;
    if (old >= 0)
        shutdown(old, SHUT_RDWR); /* wakes a recvData still blocked on it */
    pthread_mutex_lock(&lineLock);
    lineLength = 0;
    pthread_mutex_unlock(&lineLock);
    if (old >= 0)
        close(old);
    return 0;
}

/* Sends one packet; 0 when sent. */
JNIEXPORT jint JNICALL
Java_tum_tsunami_icewave_GameLogicActivity_sendData(JNIEnv *env, jobject self, jfloat up, jfloat right, jchar slideDir) {
    char packet[64];
    int length = snprintf(packet, sizeof packet, "%f %f %d\n", up, right, slideDir);
    return send(sock, packet, length, MSG_NOSIGNAL) == length ? 0 : -1;
}

/* Blocks for the server's next packet: {up, right}, or {-2, 0} when no data can come. */
JNIEXPORT jfloatArray JNICALL
Java_tum_tsunami_icewave_GameLogicActivity_recvData(JNIEnv *env, jobject self) {
    jfloat force[2] = {-2, 0};
    char *end;
    pthread_mutex_lock(&lineLock);
    while ((end = memchr(line, '\n', lineLength)) == NULL) {
        if (lineLength == sizeof line)
            lineLength = 0; /* an overlong line is dropped */
        ssize_t received = recv(sock, line + lineLength, sizeof line - lineLength, 0);
        if (received <= 0)
            break;
        lineLength += received;
    }
    if (end != NULL) {
        *end = '\0';
        if (sscanf(line, "%f %f", &force[0], &force[1]) != 2)
            force[0] = -2;
        lineLength -= end + 1 - line;
        memmove(line, end + 1, lineLength);
    }
    pthread_mutex_unlock(&lineLock);
    jfloatArray result = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, result, 0, 2, force);
    return result;
}
