/*
 * Builds RxJava pipelines that turn local file records into remote file-operation requests and
 * apply the replies back onto those records. Entries are read from the content provider through
 * tree queries, often after their p_fid column is set to -1, and mapped into FileOperation
 * objects. Those objects are grouped into batches of up to 50, each batch is sent as one JSON
 * request, and the replies are attached to their operations by id. Single-entry calls (modify,
 * create, delete) expect exactly one result. Delete and transfer flows log or absorb some errors
 * so that their chains still complete.
 */
package app.file.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.cloud.api.ApiException;
import app.cloud.api.PanApiClient;
import app.cloud.file.EntryList;
import app.cloud.file.FileEntry;
import app.cloud.model.FileItem;
import app.cloud.model.FileOpResult;
import app.upload.task.ConflictRenamer;
import app.upload.task.FileInfo;
import app.upload.task.FileOperation;
import app.upload.task.FileOperationJson;
import app.upload.task.ResponseFilter;
import app.util.Logger;
import app.util.SyncJson;

import com.fenrovio.desktop.provider.HaloContentProvider;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;

public class FileOperations {
    /**
     * Passes a result through unchanged when its errno is 0. Any other errno is thrown as an
     * ApiException carrying that errno and message, which fails the surrounding stream.
     */
    public static final Func1<FileOpResult, FileOpResult> throwOnError = new Func1<FileOpResult, FileOpResult>() {
        @Override
        public FileOpResult call(final FileOpResult result) {
            if (result.getErrno() != 0) throw new ApiException(result.getErrno(), result.getMsg());
            return result;
        }
    };
    public static final String TAG = FileOperations.class.getSimpleName();
    /**
     * Unwraps a reply that must hold exactly one result. An empty list, or a list of two or more,
     * raises ApiException(-1), so a single-entry call never quietly drops or ignores replies.
     */
    public static final Func1<List<FileOpResult>, FileOpResult> requireSingle = new Func1<List<FileOpResult>, FileOpResult>() {
        @Override
        public FileOpResult call(final List<FileOpResult> list) {
            if (list.size() != 1) {
                throw new ApiException(-1, "must only one result.");
            }
            return list.get(0);
        }
    };

    /**
     * Renames a plain file with one remote call; a nonzero errno fails the stream.
     */
    public static Observable<FileOpResult> modifyFile(final FileEntry file) {
        // requireSingle runs before throwOnError, so the errno check always sees the lone result
        // rather than the list.
        return PanApiClient.getInstance()
                .operateFileObjectJson(FileOperationJson.toJson(new FileOperation(file, FileItem.OpType.FILE_MODIFY)))
                .map(requireSingle)
                .map(throwOnError);
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Maps each batch to its own request observable. The batch's ResultMatcher writes the replies
     * into that same batch's operations, and the output list keeps the input batch order.
     */
    public static List<Observable<EntryList<FileOperation>>> toObservableBatches(final List<EntryList<FileOperation>> collected) {
        final List<Observable<EntryList<FileOperation>>> observables = new ArrayList<Observable<EntryList<FileOperation>>>();
        for (EntryList<FileOperation> db : collected) {
            final Observable<List<FileOpResult>> api;
            final Func1<List<FileOpResult>, EntryList<FileOperation>> matcher;
            if (db.isDir()) {
                api = PanApiClient.getInstance().operateFileObjectJson(FileOperationJson.toJson(db));
                matcher = new ResultMatcher(db);
            } else {
                api = PanApiClient.getInstance().operateFileObjectJson(FileOperationJson.toJson(db));
                matcher = new ResultMatcher(db);
            }
            observables.add(api.map(matcher));
        }
        return observables;
    }

    /**
     * Same as queryChildrenOf with createFolderOnly set to false.
     */
    public static Observable<List<FileEntry>> queryChildren(final Context context, final long fid) {
        return queryChildrenOf(context, fid, false);
    }

    public static Observable<List<FileEntry>> queryChildrenOf(final Context context,
                                                              final long fid, final boolean createFolderOnly) {
        // unsafeCreate invokes the OnSubscribe once per subscriber, so each subscription runs its
        // own query.
        return Observable.unsafeCreate(new ChildFilesOnSubscribe(context, fid, createFolderOnly));
    }

    public static Observable<FileOperation> queryTransfers(final Context context, final FileEntry local, final FileEntry parent) {
        // The local entry's own fid is the only root of the tree that gets queried.
        return queryTransfers(context, local, parent, local.getFid());
    }

    public static Observable<FileOperation> queryTransfers(final Context context,
                                                           final FileEntry local, final FileEntry parent, final long... fids) {
        // Flattens the queried tree, sets p_fid to -1 for each entry, and turns each entry into
        // one or two operations through Renamer. The reduce then joins all of them into the first
        // emitted list, and the result is re-emitted one operation at a time. With no entries at
        // all, the seedless reduce signals NoSuchElementException.
        return queryFileTree(context, fids).concatMap(new Func1<List<FileEntry>, Observable<FileEntry>>() {
            @Override
            public Observable<FileEntry> call(final List<FileEntry> t) {
                return Observable.from(t);
            }
        }).map(resetParentId(context)).map(new Renamer(local, parent)).reduce(new Func2<List<FileOperation>, List<FileOperation>, List<FileOperation>>() {
            @Override
            public List<FileOperation> call(final List<FileOperation> list, final List<FileOperation> next) {
                list.addAll(next);
                return list;
            }
        }).concatMap(new Func1<List<FileOperation>, Observable<FileOperation>>() {
            @Override
            public Observable<FileOperation> call(final List<FileOperation> t) {
                return Observable.from(t);
            }
        });
    }

    public static Observable<List<FileOpResult>> deleteFiles(final Context context, final List<FileEntry> entries) {
        // Expands folders into their tree entries, sets p_fid to -1 for each, and sends deletes in
        // chunks of 50. Results from all chunks come back as one flat list. For example, 120
        // entries become chunks of 50, 50 and 20, which means three requests.
        return batch(expandFolders(context, entries).map(resetParentId(context)), 50)
                .map(new Func1<List<FileEntry>, String>() {
                    @Override
                    public String call(final List<FileEntry> o) {
                        return SyncJson.toDeleteJson(o);
                    }
                })
                .onErrorReturn(new Func1<Throwable, String>() {
                    @Override
                    public String call(final Throwable throwable) {
                        Logger.logDebugWithError(getTag(), "delete", throwable);
                        return "";
                    }
                })
                .concatMap(new Func1<String, Observable<List<FileOpResult>>>() {
                    @Override
                    public Observable<List<FileOpResult>> call(final String s) {
                        Logger.logLong(getTag(), "operateFileObjects: " + s);
                        if (!TextUtils.isEmpty(s)) {
                            return PanApiClient.getInstance().operateFileObjectJson(s);
                        }
                        // Emits one empty list so that the reduce below still receives a value for
                        // the skipped request.
                        return Observable.unsafeCreate(new Observable.OnSubscribe<List<FileOpResult>>() {
                            @Override
                            public void call(final Subscriber<? super List<FileOpResult>> subscriber) {
                                try {
                                    subscriber.onNext(new ArrayList<FileOpResult>());
                                    subscriber.onCompleted();
                                } catch (Exception e) {
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        Logger.logDebugWithError(getTag(), "delete", throwable);
                    }
                })
                .reduce(new Func2<List<FileOpResult>, List<FileOpResult>, List<FileOpResult>>() {
                    @Override
                    public List<FileOpResult> call(final List<FileOpResult> list, final List<FileOpResult> next) {
                        list.addAll(next);
                        return list;
                    }
                })
                .concatMap(new Func1<List<FileOpResult>, Observable<FileOpResult>>() {
                    @Override
                    public Observable<FileOpResult> call(final List<FileOpResult> t) {
                        return Observable.from(t);
                    }
                })
                .map(new Func1<FileOpResult, FileOpResult>() {
                    @Override
                    public FileOpResult call(final FileOpResult r) {
                        Logger.logLong(getTag(), "delete:" + r.getName() + " " + r.getErrno());
                        return r;
                    }
                })
                .toList();
    }

    public static Observable<List<FileEntry>> queryFileTreeWithOptions(final Context context,
                                                                       final boolean validateParentId, final boolean fullTree, final long... fids) {
        // Both flags are handed to ChildFilesBatchOnSubscribe unchanged, and the query runs again
        // for each subscriber.
        return Observable.unsafeCreate(new ChildFilesBatchOnSubscribe(context, validateParentId, fullTree, fids));
    }

    public static Observable<List<FileEntry>> queryFileTreeFlag(final Context context,
                                                                final boolean validateParentId, final long... fids) {
        // Always requests the full tree; only the parent-id validation flag is left to the caller.
        return queryFileTreeWithOptions(context, validateParentId, true, fids);
    }

    public static Observable<List<FileEntry>> queryFileTree(final Context context, final long... fids) {
        // Both validation and full-tree mode are switched on.
        return queryFileTreeFlag(context, true, fids);
    }

    public static Observable<FileOpResult> createEntry(final FileEntry createFolder) {
        // Same single-result pattern as modifyFile, using the create JSON for the given entry.
        return PanApiClient.getInstance()
                .operateFileObjectJson(SyncJson.toCreateJson(createFolder))
                .map(requireSingle)
                .map(FileOperations.throwOnError);
    }

    public static Observable<List<FileOperation>> processTransfers(Observable<FileOperation> source) {
        // Sends the operations batch by batch, then keeps only the non-directory batches, flattens
        // them, filters them with ResponseFilter and renames them with ConflictRenamer. When
        // transferAll errors, the stream ends with a directory-flagged EntryList that the next
        // filter removes. Batches after the failure are not sent, and only the earlier batches
        // reach the result.
        return transferAll(source).onErrorReturn(new Func1<Throwable, EntryList<FileOperation>>() {
            @Override
            public EntryList<FileOperation> call(final Throwable throwable) {
                return new EntryList<FileOperation>(true);
            }
        }).filter(new Func1<EntryList<FileOperation>, Boolean>() {
            @Override
            public Boolean call(final EntryList<FileOperation> trans) {
                return !trans.isDir();
            }
        }).concatMap(new Func1<EntryList<FileOperation>, Observable<FileOperation>>() {
            @Override
            public Observable<FileOperation> call(final EntryList<FileOperation> trans) {
                return Observable.from(trans);
            }
        }).filter(new ResponseFilter()).map(new ConflictRenamer()).toList();
    }

    public static <T> Observable<List<T>> batch(final Observable<T> source, final int batch) {
        // Collects the whole source before emitting anything, so the source must complete. For
        // example, 7 items with a batch size of 3 come out as chunks of 3, 3 and 1, in source
        // order.
        return source.collect(new Func0<List<List<T>>>() {
            @Override
            public List<List<T>> call() {
                return new ArrayList<List<T>>();
            }
        }, new ListChunker<T>(batch)).concatMap(new Func1<List<List<T>>, Observable<List<T>>>() {
            @Override
            public Observable<List<T>> call(final List<List<T>> trans) {
                return Observable.from(trans);
            }
        });
    }

    public static Func1<FileEntry, FileEntry> resetParentId(final Context context) {
        // Each call returns a new ParentResetter bound to the given context.
        return new ParentResetter(context);
    }

    public static Observable<FileEntry> expandFolders(final Context context, final List<FileEntry> entries) {
        // Replaces each directory with the entries from its tree query and passes files through as
        // they are. concatMap keeps the input order.
        return Observable.from(entries).concatMap(new Func1<FileEntry, Observable<FileEntry>>() {
            @Override
            public Observable<FileEntry> call(final FileEntry entry) {
                if (entry.isDir()) {
                    return queryFileTree(context, entry.getFid()).concatMap(new Func1<List<FileEntry>, Observable<FileEntry>>() {
                        @Override
                        public Observable<FileEntry> call(final List<FileEntry> entries) {
                            return Observable.from(entries);
                        }
                    });
                } else {
                    return Observable.just(entry);
                }
            }
        });
    }

    public static Observable<List<FileEntry>> queryFilesByIds(final Context context, final long[] ids) {
        // Same as queryFileTree over the given ids, with both flags switched on.
        return queryFileTree(context, ids);
    }

    public static Observable<FileOpResult> deleteEntry(final FileEntry entry) {
        // Nonzero errnos other than 1001 are returned as normal results, not thrown. A 1001 reply
        // updates the entry and sends a new request, and this repeats for as long as replies keep
        // that errno.
        return PanApiClient.getInstance().operateFileObjectJson(SyncJson.toDeleteJson(entry))
                .map(requireSingle)
                .concatMap(new Func1<FileOpResult, Observable<FileOpResult>>() {
                    @Override
                    public Observable<FileOpResult> call(final FileOpResult result) {
                        if (result.getErrno() != 0) {
                            if (result.getErrno() == 1001) {
                                // take over the server's state of the file and retry
                                entry.setOpTime(result.getOpTime());
                                entry.setFid(result.getFid());
                                entry.setMd5(result.getMd5());
                                entry.setSize(result.getSize());
                                entry.setUrl(result.getUrl());
                                return deleteEntry(entry);
                            }
                        }
                        return Observable.just(result);
                    }
                });
    }

    public static Observable<EntryList<FileOperation>> transferAll(final Observable<FileOperation> source) {
        // Groups the source into batches of up to 50 and builds one request per batch. The
        // concatMaps subscribe to those requests one after another, so batches run one at a time
        // in the order BatchCollector created them.
        return batchWithSize(source, 50).map(new ObservableBatcher())
                .concatMap(new Func1<List<Observable<EntryList<FileOperation>>>, Observable<Observable<EntryList<FileOperation>>>>() {
                    @Override
                    public Observable<Observable<EntryList<FileOperation>>> call(final List<Observable<EntryList<FileOperation>>> t) {
                        return Observable.from(t);
                    }
                }).concatMap(new Func1<Observable<EntryList<FileOperation>>, Observable<EntryList<FileOperation>>>() {
                    @Override
                    public Observable<EntryList<FileOperation>> call(final Observable<EntryList<FileOperation>> observable) {
                        // Wrapping each request in DeferredSource means it is subscribed only when
                        // concatMap reaches it.
                        return Observable.unsafeCreate(new DeferredSource(observable));
                    }
                });
    }

    public static Observable<List<EntryList<FileOperation>>> batchWithSize(final Observable<FileOperation> source, final int batch) {
        // Waits for the source to complete, then emits the single list of batches that
        // BatchCollector built.
        return source.collect(new Func0<List<EntryList<FileOperation>>>() {
            @Override
            public List<EntryList<FileOperation>> call() {
                return new ArrayList<EntryList<FileOperation>>();
            }
        }, new BatchCollector(batch));
    }

    public static Observable<List<FileEntry>> expandFoldersShallow(final Context context, final List<FileEntry> entries) {
        // Works like expandFolders but queries with parent-id validation off, and returns all
        // entries as one list.
        return Observable.from(entries).concatMap(new Func1<FileEntry, Observable<FileEntry>>() {
            @Override
            public Observable<FileEntry> call(final FileEntry entry) {
                if (entry.isDir()) {
                    return queryFileTreeFlag(context, false, entry.getFid())
                            .concatMap(new Func1<List<FileEntry>, Observable<FileEntry>>() {
                                @Override
                                public Observable<FileEntry> call(final List<FileEntry> entries) {
                                    return Observable.from(entries);
                                }
                            });
                } else {
                    return Observable.just(entry);
                }
            }
        }).toList();
    }

    public static Observable<List<FileOperation>> finishTransfers(final Observable<FileOperation> source) {
        // Sends the operations the same way as processTransfers and keeps only non-directory
        // batches. It then keeps operations whose file is finished and that have either no
        // response or a response with errno 1002. For those, any server fields are copied into the
        // file and the response is cleared.
        return transferAll(source).onErrorReturn(new Func1<Throwable, EntryList<FileOperation>>() {
            @Override
            public EntryList<FileOperation> call(final Throwable throwable) {
                return new EntryList<FileOperation>(true);
            }
        }).filter(new Func1<EntryList<FileOperation>, Boolean>() {
            @Override
            public Boolean call(final EntryList<FileOperation> trans) {
                return !trans.isDir();
            }
        }).concatMap(new Func1<EntryList<FileOperation>, Observable<FileOperation>>() {
            @Override
            public Observable<FileOperation> call(final EntryList<FileOperation> trans) {
                return Observable.from(trans);
            }
        }).filter(new Func1<FileOperation, Boolean>() {
            @Override
            public Boolean call(final FileOperation trans) {
                final FileOpResult response = trans.getResponse();
                return trans.getFile().isFinished() && (response == null || response.getErrno() == 1002);
            }
        }).map(new Func1<FileOperation, FileOperation>() {
            @Override
            public FileOperation call(final FileOperation trans) {
                final FileInfo info = trans.getFile();
                final FileItem response = trans.getResponse();
                if (response != null) {
                    info.setOpTime(response.getOpTime());
                    info.setFid(response.getFid());
                    info.setMd5(response.getMd5());
                    info.setSize(response.getSize());
                    info.setUrl(response.getUrl());
                }
                // The response is cleared for every kept operation, so later stages see only the
                // updated file info.
                trans.setResponse(null);
                return trans;
            }
        }).toList();
    }

    /**
     * Appends each item to the last chunk while that chunk holds fewer than batchSize items,
     * otherwise it starts a new chunk. Only the last chunk ever grows, so source order is kept. A
     * batchSize of 0 or less puts every item in its own chunk.
     */
    public static final class ListChunker<T> implements Action2<List<List<T>>, T> {
        public final int batchSize;

        public ListChunker(final int batchSize) {
            this.batchSize = batchSize;
        }

        @Override
        public void call(final List<List<T>> batches, final T trans) {
            final List<T> current;
            if (batches.isEmpty()) {
                current = new ArrayList<T>();
                batches.add(current);
            } else {
                final List<T> lastBatch = batches.get(batches.size() - 1);
                if (lastBatch.size() < batchSize) {
                    current = lastBatch;
                } else {
                    current = new ArrayList<T>();
                    batches.add(current);
                }
            }
            current.add(trans);
        }
    }

    /**
     * Scans all batches from the first, not just the last. An operation joins the first batch that
     * has room, whose directory flag equals the operation's file flag, and whose last operation
     * has the same isDirectory value as the new one. Otherwise a new batch is opened. With size 2,
     * when both flags agree, files F1 F2 F3 and dir D1 arriving as F1 D1 F2 F3 give [F1,F2], [D1],
     * [F3].
     */
    public static final class BatchCollector implements Action2<List<EntryList<FileOperation>>, FileOperation> {
        public final int batchSize;

        public BatchCollector(final int batchSize) {
            this.batchSize = batchSize;
        }

        @Override
        public void call(final List<EntryList<FileOperation>> batches, final FileOperation trans) {
            EntryList<FileOperation> current = null;
            for (EntryList<FileOperation> db : batches) {
                if (db.size() < batchSize && trans.getFile().isDirectory() == db.isDir() && (db.isEmpty() || db.get(db.size() - 1).isDirectory() == trans.isDirectory())) {
                    current = db;
                    break;
                }
            }
            if (current == null) {
                // A new batch takes its directory flag from the file, so later matches compare
                // against that flag.
                current = new EntryList<FileOperation>(trans.getFile().isDirectory());
                batches.add(current);
            }
            current.add(trans);
        }
    }

    /**
     * Builds the new name by replacing every occurrence of the source name with the parent name,
     * anywhere in the entry name. For example, Old\notes with source Old and parent New becomes
     * New\notes. A directory yields a create of the renamed copy followed by a delete of the
     * original, and a file yields one modify of the renamed copy.
     */
    public static final class Renamer implements Func1<FileEntry, List<FileOperation>> {
        public final FileEntry parent;
        public final FileEntry source;

        public Renamer(final FileEntry source, final FileEntry parent) {
            this.source = source;
            this.parent = parent;
        }

        @Override
        public List<FileOperation> call(final FileEntry entry) {
            final String name = entry.getName();
            final String newName = name.replace(source.getName(), parent.getName());
            Logger.logLong(getTag(), name + " -> " + newName);
            // The rename is applied to a copy, so the delete operation still carries the entry's
            // old name.
            final FileEntry locked = entry.copy();
            locked.setName(newName);
            List<FileOperation> trans;
            if (entry.isDir()) {
                trans = new ArrayList<FileOperation>(2);
                trans.add(new FileOperation(locked, FileItem.OpType.DIR_CREATE));
                trans.add(new FileOperation(entry, FileItem.OpType.DIR_DELETE));
            } else {
                trans = new ArrayList<FileOperation>(1);
                trans.add(new FileOperation(locked, FileItem.OpType.FILE_MODIFY));
            }
            return trans;
        }
    }

    /**
     * Defers subscription to the wrapped observable until this one is subscribed. Each subscriber
     * then subscribes to the source directly.
     */
    public static final class DeferredSource implements Observable.OnSubscribe<EntryList<FileOperation>> {
        public final Observable<EntryList<FileOperation>> source;

        public DeferredSource(final Observable<EntryList<FileOperation>> source) {
            this.source = source;
        }

        @Override
        public void call(final Subscriber<? super EntryList<FileOperation>> subscriber) {
            source.subscribe(subscriber);
        }
    }

    /**
     * Writes p_fid = -1 to the row addressed by the entry's fid and returns the entry unchanged.
     * The number of updated rows is ignored. FileTreeLoader later selects exactly the rows whose
     * p_fid is -1.
     */
    public static final class ParentResetter implements Func1<FileEntry, FileEntry> {
        public final Context context;

        public ParentResetter(final Context context) {
            this.context = context;
        }

        @Override
        public FileEntry call(final FileEntry fileEntry) {
            final Uri fileUri = ContentUris.withAppendedId(HaloContentProvider.CONTENT_FID_URI, fileEntry.getFid());
            final ContentValues values = new ContentValues();
            values.put("p_fid", -1);
            context.getContentResolver().update(fileUri, values, null, null);
            return fileEntry;
        }
    }

    /**
     * For each operation in the batch, the first result whose fileOptId equals the operation's id
     * becomes its response. Operations with no matching result keep whatever response they already
     * had.
     */
    public static final class ResultMatcher implements Func1<List<FileOpResult>, EntryList<FileOperation>> {
        public final EntryList<FileOperation> db;

        public ResultMatcher(final EntryList<FileOperation> db) {
            this.db = db;
        }

        @Override
        public EntryList<FileOperation> call(final List<FileOpResult> args) {
            for (FileOperation d : db) {
                for (FileOpResult r : args) {
                    if (d.getId().equals(r.getFileOptId())) {
                        d.setResponse(r);
                        break;
                    }
                }
            }
            return db;
        }
    }

    /**
     * Adapts toObservableBatches to a Func1 so that transferAll can use it in map.
     */
    public static final class ObservableBatcher implements Func1<List<EntryList<FileOperation>>, List<Observable<EntryList<FileOperation>>>> {
        @Override
        public List<Observable<EntryList<FileOperation>>> call(final List<EntryList<FileOperation>> observables) {
            return toObservableBatches(observables);
        }
    }
}
