package com.talbenor.planning.rag;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * A deterministic, stateless {@link EmbeddingModel} that uses a bag-of-words hash
 * projection to produce fixed-size normalized vectors.
 *
 * <p>Not a semantic model — suitable for runtime environments where an external
 * embedding endpoint is not available. Retrieval quality is lower than a real
 * neural embedding model; {@link com.talbenor.planning.rag.CodebaseIndexerFactory}
 * can select an Ollama model instead.
 */
public class HashEmbeddingGenerator implements EmbeddingModel {

    static final int DIMENSIONS = 384;

    @Override
    public Response<List<Embedding>> embedAll(List<TextSegment> textSegments) {
        List<Embedding> embeddings = new ArrayList<>(textSegments.size());
        for (TextSegment segment : textSegments) {
            embeddings.add(hashEmbed(segment.text()));
        }
        return Response.from(embeddings);
    }

    @Override
    public int dimension() {
        return DIMENSIONS;
    }

    private Embedding hashEmbed(String text) {
        float[] vector = new float[DIMENSIONS];
        // Lowercasing makes "User" and "user" the same token; runs of whitespace and non-word
        // characters act as separators.
        String[] tokens = text.toLowerCase().split("[\\s\\W]+");
        for (String token : tokens) {
            if (token.isEmpty()) continue;
            int h = token.hashCode();
            // Each token adds to three buckets from three different mixes of its hash, so two
            // tokens that collide in one bucket seldom collide in all three.
            addAt(vector, h);
            addAt(vector, h ^ (h >>> 16));
            addAt(vector, h * 0x9e3779b9);
        }
        return new Embedding(normalize(vector));
    }

    private void addAt(float[] vector, int hash) {
        // Java's % keeps the sign of the hash, so the offset maps negatives into range: -5 % 384 =
        // -5, then (-5 + 384) % 384 = 379.
        int index = ((hash % DIMENSIONS) + DIMENSIONS) % DIMENSIONS;
        vector[index] += 1.0f;
    }

    private float[] normalize(float[] v) {
        float magnitude = 0f;
        for (float x : v) magnitude += x * x;
        magnitude = (float) Math.sqrt(magnitude);
        // Text with no tokens gives an all-zero vector, which is returned unscaled instead of
        // dividing by zero.
        if (magnitude == 0f) return v;
        float[] result = new float[v.length];
        for (int i = 0; i < v.length; i++) result[i] = v[i] / magnitude;
        return result;
    }
}
